/*
 * Used on Radio173884 when an item's info is unavailable. It closes dialog 3, saves and restores
 * the list position, sets the trackInfo fields from the AudioItem alone, updates now playing and
 * opens dialog 2.
 */
package com.ixlevan.lisbonradios;

/**
 * Fallback that shows the track info dialog using only the item's own title and description.
 */
final class Radio173884AssetInfoFailedRunnable implements Runnable {

  Radio173884AssetInfoFailedRunnable(final Radio173884 r, final AudioItem t) {
    this.outer = r;
    this.track = t;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.saveListPosition();
    this.outer.restoreListPosition();
    // Fields are set before showDialog(2) so it shows this item and not the previous one.
    this.outer.trackInfoTitle = this.track.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    this.outer.updateNowPlaying();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }

  /**
   * Both references are fixed at construction. run reads the item's title and description at the
   * moment it executes.
   */
  final Radio173884 outer;
  final AudioItem track;
}
