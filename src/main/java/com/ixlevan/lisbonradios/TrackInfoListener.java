/*
 * Forwards StreamInfoTask results for one AudioItem to whichever activity it was built with; each
 * constructor sets exactly one of radio and radio99, and the other stays null.
 */
package com.ixlevan.lisbonradios;

/** Listener for track info, for Radio173896 or Radio173899 and the item captured at construction. */
final class TrackInfoListener implements StreamInfoTask.TrackListener {
  final Radio173896 radio;
  final Radio173899 radio99;
  final AudioItem item;

  TrackInfoListener(Radio173896 radio, AudioItem item) {
    this.radio = radio;
    this.radio99 = null;
    this.item = item;
  }

  TrackInfoListener(Radio173899 radio173899, AudioItem aItem) {
    radio = null;
    radio99 = radio173899;
    item = aItem; // Current track
  }

  @Override
  public final void onTrackInfo(TrackInfo2 track) {
    // radio99 is tested first, and radio is used only when radio99 is null.
    if (radio99 != null) {
      radio99.showTrackInfo(item, track);
    } else {
      radio.showTrackInfo(item, track);
    }
  }

  @Override
  public final void onError(String html, int responseCode) {
    // Only response codes -3 and -1 store the returned html; any other code is ignored.
    if (responseCode == -3 || responseCode == -1) {
      if (radio99 != null) {
        radio99.lastBadHtml = html;
      } else {
        radio.lastBadHtml = html;
      }
    }
  }
}
