package com.ixlevan.lisbonradios;

/**
 * Fills the radio's track-info fields from the result, then shows the info dialog.
 */
final class ShowTrackInfoCallback implements InfoCallback {
  final Radio173896 radio;
  final AudioItem item;

  ShowTrackInfoCallback(Radio173896 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(R.id.dialog_get_frequency_info);
    radio.saveListState();
    radio.trackInfoTitle = item.c;
    // A null result blanks the artist, album and year so values from an earlier track are not
    // shown.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.c;
      radio.trackInfoAlbum = trackInfo.d;
      radio.trackInfoYear = trackInfo.e;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.d;
    radio.updateNowPlayingUi();
    // Set before showDialog so the flag is already true when the dialog appears.
    radio.showingTrackInfo = true;
    radio.restoreListScroll();
    radio.showDialog(R.id.dialog_show_frequency_info);
  }
}
