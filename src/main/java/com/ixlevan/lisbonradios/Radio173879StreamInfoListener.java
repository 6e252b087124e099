/*
 * Listener for one track info lookup on Radio173879. Results go to showTrackInfo along with the
 * AudioItem captured when the listener was created.
 */
package com.ixlevan.lisbonradios;

/**
 * Passes track info for the captured item back to radio. Errors with any offset other than -1 or
 * -3 are ignored.
 */
final class Radio173879StreamInfoListener implements StreamInfoTask.TrackListener {
    private final Radio173879 radio;
    private final AudioItem item;

    Radio173879StreamInfoListener(Radio173879 radio173879, AudioItem audioItem) {
        this.radio = radio173879;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String errorUrl, int offset) {
        // Only these two codes record the failing URL.
        if (offset == -3 || offset == -1) {
            // Overwrites any earlier value, so the field holds the URL of the latest -1 or -3
            // error.
            this.radio.lastFailedUrl = errorUrl;
        }
    }
}
