package com.ixlevan.lisbonradios;

final class Radio173890TagInfoCallback implements InfoCallback {
  final Radio173890 this$0;
  final AudioItem val$item;
  
  Radio173890TagInfoCallback(Radio173890 radio, AudioItem audioitem) {
	  this$0 = radio;
	  val$item = audioitem;
  }

  /**
   * Removes dialog 3 and always opens dialog 2 with the item's title and description, whatever the
   * lookup returned.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
      // A result that arrives while the activity is finishing is dropped.
      if (this$0.isFinishing()) return;
      this$0.removeDialog(3);
      this$0.saveScrollPosition();
      this$0.trackInfoTitle = val$item.title;
      // A null info still opens the dialog, with artist, album and year shown as empty strings.
      if (info != null)
      {
        this$0.trackInfoArtist = info.artist;
        this$0.trackInfoAlbum = info.album;
        this$0.trackInfoYear = info.year;
      }
      else
      {
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      this$0.updatePlaybackUi();
      this$0.showingTrackInfo = true;
      this$0.restoreScrollPosition();
      this$0.showDialog(2);
  }
  
}
