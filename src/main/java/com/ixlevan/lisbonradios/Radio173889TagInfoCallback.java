/*
 * Tag lookup callback for one AudioItem on a Radio173889 activity. It saves the list position,
 * copies the title, the description and any found artist, album and year into the activity's
 * fields, and refreshes the now-playing UI. It then restores the scroll position just before
 * dialog 2 opens.
 */
package com.ixlevan.lisbonradios;

/**
 * Dialog 3 is removed and the fields refilled before dialog 2 is shown. The title and description
 * always come from the item.
 */
final class Radio173889TagInfoCallback
implements InfoCallback
{
  
  final Radio173889 station;
  final AudioItem item;
  
  Radio173889TagInfoCallback(Radio173889 radio, AudioItem item)
  {
    this.station = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.station.removeDialog(3);
    
    this.station.saveListPosition();
    
    this.station.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.station.trackInfoArtist = trackInfo.artist;
      this.station.trackInfoAlbum = trackInfo.album;
      this.station.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no info, empty strings are used instead of nulls.
      this.station.trackInfoArtist = "";
      this.station.trackInfoAlbum = "";
      this.station.trackInfoYear = "";
    }
    // The shoutcast field is blanked for every tag result, whether info was found or not.
    this.station.trackInfoShoutcast = "";
    this.station.trackInfoDescription = this.item.description;
    this.station.updateNowPlayingUi();
    
    this.station.showingTrackInfo = true;
    
    this.station.restoreScrollPosition();
    
    this.station.showDialog(2);
  }
}
