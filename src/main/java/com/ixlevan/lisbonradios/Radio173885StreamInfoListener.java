/*
 * Track listener bound to one Radio173885 and one AudioItem. Results go to showTrackInfo with that
 * item, and error codes -1 and -3 store the given URL.
 */
package com.ixlevan.lisbonradios;

final class Radio173885StreamInfoListener implements StreamInfoTask.TrackListener {
    final Radio173885 radio;
    final AudioItem item;

    Radio173885StreamInfoListener(Radio173885 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the failing URL. All other codes leave lastFailedUrl
        // unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                // Overwrites any earlier URL, so only the latest such failure is kept.
                radio.lastFailedUrl = url;
                break;

            default:
                break;
        }
    }
}
