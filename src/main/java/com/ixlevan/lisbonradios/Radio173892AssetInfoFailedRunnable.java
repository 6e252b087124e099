package com.ixlevan.lisbonradios;

final class Radio173892AssetInfoFailedRunnable
   implements Runnable
{

   final Radio173892 this$0;
   final AudioItem val$track;

   Radio173892AssetInfoFailedRunnable(Radio173892 radio, AudioItem item)
   {
      this$0 = radio;
      val$track = item;
   }

   /**
    * Shows the info dialog using only the track's own title and description. Every looked-up field
    * is cleared so nothing from an earlier track remains.
    */
   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      this$0.saveListState();
      this$0.restoreListPosition();
      this$0.trackInfoTitle = val$track.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$track.description;
      this$0.updatePlaybackUi();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
