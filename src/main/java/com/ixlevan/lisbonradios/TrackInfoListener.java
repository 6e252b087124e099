package com.ixlevan.lisbonradios;

/** Listener for track info. */
final class TrackInfoListener implements StreamInfoTask.TrackListener {
  final Radio173896 radio;
  final AudioItem item;

  TrackInfoListener(Radio173896 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 track) {
    radio.showTrackInfo(item, track);
  }

  @Override
  public final void onError(String html, int responseCode) {
    // Only response codes -3 and -1 keep the HTML. All other errors are ignored.
    if (responseCode == -3 || responseCode == -1) {
      radio.lastBadHtml = html;
    }
  }
}
