/*
 * Passes track info for a fixed item to the owner's showTrackInfo and keeps the HTML of some
 * failures on the owner.
 */
package com.ixlevan.lisbonradios;

final class StreamTrackListener implements StreamInfoTask.TrackListener {
    final Radio173872 owner;
    final AudioItem item;

    StreamTrackListener(Radio173872 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int returnCode) {
        // Only codes -3 and -1 record the HTML; other errors are ignored.
        if (-3 == returnCode || -1 == returnCode) {
            owner.lastBadHtml = html;
        }
    }
}
