package com.ixlevan.lisbonradios;

final class Radio173890AssetInfoFailedRunnable implements Runnable {
	  final Radio173890 this$0;
	  final AudioItem val$item;

	  Radio173890AssetInfoFailedRunnable(Radio173890 radio, AudioItem audioitem) {
		  this$0 = radio;
		  val$item = audioitem;
	  }

	@Override
	public final void run()
	{
	  // Shows the same details as a null info result, but restoreScrollPosition runs before the
	  // fields are filled in.
	  this$0.removeDialog(3);
	  this$0.saveScrollPosition();
	  this$0.restoreScrollPosition();
	  this$0.trackInfoTitle = val$item.title;
	  this$0.trackInfoArtist = "";
	  this$0.trackInfoAlbum = "";
	  this$0.trackInfoYear = "";
	  this$0.trackInfoShoutcast = "";
	  this$0.trackInfoDescription = val$item.description;
	  this$0.updatePlaybackUi();
	  this$0.showingTrackInfo = true;
	  this$0.showDialog(2);
	}
}
