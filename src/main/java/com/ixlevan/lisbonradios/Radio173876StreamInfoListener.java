/*
 * Ties one AudioItem to a Radio173876 so that stream track results are shown for it.
 */
package com.ixlevan.lisbonradios;

final class Radio173876StreamInfoListener implements StreamInfoTask.TrackListener {
    final Radio173876 radio;
    final AudioItem item;


    Radio173876StreamInfoListener(Radio173876 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        // The item is the one captured at construction, not anything named in the result.
        radio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned html in lastBadHtml; other errors are
        // ignored.
        if (error == -3 || error == -1) {
            radio.lastBadHtml = html;
        }
    }
}
