/*
 * Shows fetched tag data for one AudioItem on a Radio173875. Title and description come from the
 * item; artist, album and year come from the result when present.
 */
package com.ixlevan.lisbonradios;

final class Radio173875TagInfoCallback
  implements InfoCallback
{
  final Radio173875 radio;
  final AudioItem item;

  Radio173875TagInfoCallback(Radio173875 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }
  
  /**
   * Runs when track info arrives. Dialog 3 is closed before dialog 2 opens.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    // The position saved here is restored only after the fields are filled and the flag is set,
    // just before dialog 2 opens.
    this.radio.savePosition();
    this.radio.trackInfoTitle = this.item.title;
    // A null result clears the fields, so values from an earlier track are never shown.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    // Always cleared, since this path has no shoutcast text.
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    // Refreshes the playback UI only after all six fields are set.
    this.radio.syncPlaybackUi();
    // Set before showDialog so the dialog sees it.
    this.radio.showingTrackInfo = true;
    this.radio.restorePosition();
    this.radio.showDialog(2);
  }
}
