/*
 * A result goes to showTrackInfo with the item captured at construction. An error with code -1 or
 * -3 overwrites lastTrackInfoHtml with the error text.
 */
package com.ixlevan.lisbonradios;

// Receives the result of a track info lookup for the given item
final class Radio173884StreamInfoListener implements StreamInfoTask.TrackListener {

  Radio173884StreamInfoListener(final Radio173884 r, final AudioItem t) {
    this.outer = r;
    this.track = t;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfoService) {
    // Passes the result to the outer activity together with the item it was requested for.
    this.outer.showTrackInfo(this.track, trackInfoService);
  }

  @Override
  public final void onError(String info, int code) {
    // Only these two codes keep the failure text. Other codes are ignored.
    if (code == -3 || code == -1) {
      // Replaces any earlier text, so only the latest such failure is kept.
      this.outer.lastTrackInfoHtml = info;
    }

  }

  final Radio173884 outer;
  final AudioItem track;
}
