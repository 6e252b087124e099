/*
 * Completes a tag lookup for one AudioItem on Radio173884. It saves the list position, fills the
 * trackInfo fields, calls updateNowPlaying, restores the list position and then opens dialog 2.
 */
package com.ixlevan.lisbonradios;

/**
 * Fills the outer activity's track info fields and swaps dialog 3 for dialog 2 once the info
 * arrives.
 */
final class Radio173884TagInfoCallback implements InfoCallback {

  Radio173884TagInfoCallback(final Radio173884 r, final AudioItem t) {
    this.outer = r;
    this.track = t;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.saveListPosition();
    // The title comes from the item in both branches, never from the TrackInfo.
    this.outer.trackInfoTitle = this.track.title;
    // Fields are cleared when there is no info, so values from an earlier track never show.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }

    // Always empty on this path.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    // Fields are set before showingTrackInfo and showDialog(2), so the dialog reads the new
    // values.
    this.outer.updateNowPlaying();
    this.outer.showingTrackInfo = true;
    // Restored after updateNowPlaying and showingTrackInfo. The failure runnable does the reverse
    // and restores before setting any field.
    this.outer.restoreListPosition();
    this.outer.showDialog(2);
  }

  final Radio173884 outer;
  final AudioItem track;
}
