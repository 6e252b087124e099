/*
 * Shows dialog 2 on Radio173886 for an AudioItem whose info is unavailable. First it closes dialog
 * 3, saves the list position and restores the scroll position, then it updates the playback UI.
 */
package com.ixlevan.lisbonradios;

final class Radio173886AssetInfoFailedRunnable implements Runnable {
  final Radio173886 radio;
  final AudioItem item;

  Radio173886AssetInfoFailedRunnable(final Radio173886 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Only the item's own title and description are shown; all looked-up fields are blanked.
    this.radio.removeDialog(3);
    this.radio.saveListPosition();
    this.radio.restoreScrollPosition();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Called only after all six fields have been written.
    this.radio.updatePlaybackUi();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
