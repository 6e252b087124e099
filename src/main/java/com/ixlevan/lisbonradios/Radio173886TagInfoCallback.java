/*
 * Completes a tag lookup on Radio173886. It saves the list position, fills the trackInfo fields
 * from the AudioItem and any TrackInfo, updates the playback UI, restores the scroll position and
 * opens dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173886TagInfoCallback implements InfoCallback {
  final Radio173886 radio;
  final AudioItem item;

  Radio173886TagInfoCallback(final Radio173886 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the result.
    this.radio.removeDialog(3);
    this.radio.saveListPosition();
    this.radio.trackInfoTitle = this.item.title;
    // With no track info, artist, album and year are blanked so earlier values do not show.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Cleared on both branches, so no earlier shoutcast text reaches dialog 2.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updatePlaybackUi();
    this.radio.showingTrackInfo = true;
    // Restored after the UI update and after showingTrackInfo is set.
    this.radio.restoreScrollPosition();
    this.radio.showDialog(2);
  }
}
