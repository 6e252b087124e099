/*
 * Track listener tied to one Radio173881 and one AudioItem.
 */
package com.ixlevan.lisbonradios;

final class Radio173881StreamInfoListener implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Radio173881 station;

    Radio173881StreamInfoListener(Radio173881 radio173881, AudioItem audioitem) {
        station = radio173881;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // Uses the item stored at construction, so the result stays paired with the item it was
        // requested for.
        station.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other error code is
        // dropped.
        if (code == -3 || code == -1)
            station.lastBadHtml = message;
    }
}
