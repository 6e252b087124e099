package com.ixlevan.lisbonradios;

/**
 * Sets the same fields as a null info result. Here, though, restoreScrollPosition runs before the
 * fields are filled.
 */
final class Radio173889AssetInfoFailedRunnable
implements Runnable
{
  
  final Radio173889 this$0;
  final AudioItem val$item;
  
  Radio173889AssetInfoFailedRunnable(Radio173889 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    
    this.this$0.saveListPosition();
    
    this.this$0.restoreScrollPosition();
    
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    
    this.this$0.updateNowPlayingUi();
    
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
