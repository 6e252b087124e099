package com.ixlevan.lisbonradios;

/**
 * Dialog 3 is removed and the fields refilled before dialog 2 is shown. The title and description
 * always come from the item.
 */
final class Radio173889TagInfoCallback
implements InfoCallback
{
  
  final Radio173889 this$0;
  final AudioItem val$item;
  
  Radio173889TagInfoCallback(Radio173889 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    
    this.this$0.saveListPosition();
    
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no info, empty strings are used instead of nulls.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateNowPlayingUi();
    
    this.this$0.showingTrackInfo = true;
    
    this.this$0.restoreScrollPosition();
    
    this.this$0.showDialog(2);
  }
}
