/*
 * Fallback for an item whose info could not be read. It removes dialog 3 on the Radio173889
 * activity and opens dialog 2 with the item's own title and description and every looked-up field
 * empty, with showingTrackInfo set before the dialog opens.
 */
package com.ixlevan.lisbonradios;

/**
 * Sets the same fields as a null info result. Here, though, restoreScrollPosition runs before the
 * fields are filled.
 */
final class Radio173889AssetInfoFailedRunnable
implements Runnable
{
  
  final Radio173889 station;
  final AudioItem item;
  
  Radio173889AssetInfoFailedRunnable(Radio173889 radio, AudioItem item)
  {
    this.station = radio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.station.removeDialog(3);
    
    this.station.saveListPosition();
    
    this.station.restoreScrollPosition();
    
    this.station.trackInfoTitle = this.item.title;
    this.station.trackInfoArtist = "";
    this.station.trackInfoAlbum = "";
    this.station.trackInfoYear = "";
    this.station.trackInfoShoutcast = "";
    this.station.trackInfoDescription = this.item.description;
    
    this.station.updateNowPlayingUi();
    
    this.station.showingTrackInfo = true;
    this.station.showDialog(2);
  }
}
