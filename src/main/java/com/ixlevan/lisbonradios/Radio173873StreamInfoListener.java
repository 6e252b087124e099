/*
 * Binds one AudioItem to a Radio173873 so that stream track results are shown for that item.
 * Errors leave a trace in lastBadHtml only for some codes.
 */
package com.ixlevan.lisbonradios;

final class Radio173873StreamInfoListener implements StreamInfoTask.TrackListener
{
    final Radio173873 radio;
    final AudioItem item;
    
    Radio173873StreamInfoListener(final Radio173873 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        // Pairs the received info with the item captured at construction.
        this.radio.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int error) {
        // Only errors -3 and -1 record the bad HTML. Other codes are ignored.
        if (error == -3 || error == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
