package com.ixlevan.lisbonradios;

final class Radio173892TagInfoCallback implements com.ixlevan.lisbonradios.InfoCallback
{

   final Radio173892 this$0;
   final AudioItem track;

   Radio173892TagInfoCallback(Radio173892 radio, AudioItem item)
   {
      this$0 = radio;
      track = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      this$0.removeDialog(3);
      this$0.saveListState();
      this$0.trackInfoTitle = track.title;
      // A null result still shows the dialog, with artist, album and year blanked so values from
      // an earlier track do not remain.
      if (trackinfo != null)
      {
         this$0.trackInfoArtist = trackinfo.artist;
         this$0.trackInfoAlbum = trackinfo.album;
         this$0.trackInfoYear = trackinfo.year;
      } else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      // Always cleared on this path.
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = track.description;
      this$0.updatePlaybackUi();
      this$0.showingTrackInfo = true;
      this$0.restoreListPosition();
      this$0.showDialog(2);
   }
}
