package com.ixlevan.lisbonradios;

final class Radio173894TagInfoCallback implements InfoCallback {
   final Radio173894 this$0;
   final AudioItem audioItem;

   Radio173894TagInfoCallback(Radio173894 radio, AudioItem item) {
      this.this$0 = radio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.saveListState();
      this.this$0.trackInfoTitle = this.audioItem.title;
      // A null trackInfo empties artist, album and year, so values from an earlier item are not
      // shown.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         Radio173894 activity = this.this$0;
         String empty = "";
         activity.trackInfoArtist = empty;
         this.this$0.trackInfoAlbum = empty;
         this.this$0.trackInfoYear = empty;
      }

      Radio173894 activity = this.this$0;
      String empty = "";
      activity.trackInfoShoutcast = empty;
      this.this$0.trackInfoDescription = this.audioItem.description;
      this.this$0.updateProgressUi();
      Radio173894 target = this.this$0;
      boolean shown = true;
      // All track fields are assigned before showDialog(2), so the dialog reads the current
      // values.
      target.showingTrackInfo = shown;
      this.this$0.restoreListScroll();
      this.this$0.showDialog(2);
   }
}
