package com.ixlevan.lisbonradios;

/**
 * Passes stream track info for the item captured at construction to the activity.
 */
final class TrackInfoListener implements StreamInfoTask.TrackListener {
    TrackInfoListener(Radio173899 radio173899, AudioItem aItem) {
        radio = radio173899;
        item = aItem; // Current track
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; other errors are dropped.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    final Radio173899 radio;
    final AudioItem item; // Current track
}
