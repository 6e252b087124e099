package com.ixlevan.lisbonradios;

final class Radio173881StreamInfoListener implements StreamInfoTask.TrackListener {
    final AudioItem item;
    final Radio173881 this$0;

    Radio173881StreamInfoListener(Radio173881 radio173881, AudioItem audioitem) {
        this$0 = radio173881;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this$0.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other error code is
        // dropped.
        if (code == -3 || code == -1)
            this$0.lastBadHtml = message;
    }
}
