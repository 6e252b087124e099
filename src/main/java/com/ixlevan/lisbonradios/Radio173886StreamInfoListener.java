/*
 * Track listener for one AudioItem on Radio173886. Results go to showTrackInfo with that item, and
 * errors coded -1 or -3 overwrite lastBadHtml with the given text.
 */
package com.ixlevan.lisbonradios;

final class Radio173886StreamInfoListener implements StreamInfoTask.TrackListener {
  final Radio173886 radio;
  final AudioItem item;

  Radio173886StreamInfoListener(final Radio173886 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo2 trackInfo) {
    this.radio.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(final String lastBadHtml, final int n) {
    // Only error codes -3 and -1 keep the bad HTML; other codes are ignored.
    if (n == -3 || n == -1) {
      this.radio.lastBadHtml = lastBadHtml;
    }
  }
}
