package com.ixlevan.lisbonradios;

/**
 * Shows the info dialog with only the item's own fields, leaving the artist, album and year blank.
 */
final class ResetTrackInfoRunnable implements Runnable {
  final Radio173896 radio;
  final AudioItem item;

  ResetTrackInfoRunnable(Radio173896 r, AudioItem i) {
    radio = r;
    item = i;
  }

  @Override
  public final void run() {
    radio.removeDialog(R.id.dialog_get_frequency_info);
    radio.saveListState();
    radio.restoreListScroll();
    radio.trackInfoTitle = item.c;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.d;
    radio.updateNowPlayingUi();
    radio.showingTrackInfo = true;
    radio.showDialog(R.id.dialog_show_frequency_info);
  }
}
