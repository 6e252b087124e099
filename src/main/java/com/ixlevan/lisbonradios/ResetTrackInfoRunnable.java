/*
 * Fills Radio173896's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast, then refreshes the now-playing view and replaces dialog 3 with dialog 2.
 */
package com.ixlevan.lisbonradios;

final class ResetTrackInfoRunnable implements Runnable {
  final Radio173896 radio;
  final AudioItem item;

  ResetTrackInfoRunnable(Radio173896 r, AudioItem i) {
    radio = r;
    item = i;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.saveListState();
    radio.restoreListScroll();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateNowPlayingUi();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
