/*
 * When track info arrives, copies artist, album and year from the TrackInfo into Radio173896
 * (blank when it is null), takes title and description from the AudioItem, then refreshes the view
 * and replaces dialog 3 with dialog 2.
 */
package com.ixlevan.lisbonradios;

final class ShowTrackInfoCallback implements InfoCallback {
  final Radio173896 radio;
  final AudioItem item;

  ShowTrackInfoCallback(Radio173896 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.saveListState();
    radio.trackInfoTitle = item.title;
    // A null result leaves the same blank fields that ResetTrackInfoRunnable sets.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateNowPlayingUi();
    radio.showingTrackInfo = true;
    radio.restoreListScroll();
    radio.showDialog(2);
  }
}
