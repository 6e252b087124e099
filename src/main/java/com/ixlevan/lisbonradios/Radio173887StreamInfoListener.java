/*
 * Track listener for Radio173887. onTrackInfo forwards the result, with the stored item, to
 * showTrackInfo. onError stores the given text in lastRequestedUrl.
 */
package com.ixlevan.lisbonradios;

/**
 * Bound to one AudioItem; track info is forwarded together with that item.
 */
final class Radio173887StreamInfoListener implements StreamInfoTask.TrackListener
{
    final Radio173887 radio;
    final AudioItem item;

    Radio173887StreamInfoListener(final Radio173887 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        this.radio.showTrackInfo(this.item, trackInfo);
    }
    
    @Override
    public final void onError(final String lastRequestedUrl, final int n) {
        // Only statuses -3 and -1 record the last requested URL.
        if (n == -3 || n == -1) {
            // Overwrites any earlier value on each such error.
            this.radio.lastRequestedUrl = lastRequestedUrl;
        }
    }
}
