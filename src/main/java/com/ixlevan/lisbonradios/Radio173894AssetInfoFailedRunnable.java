package com.ixlevan.lisbonradios;

final class Radio173894AssetInfoFailedRunnable implements Runnable {
   final Radio173894 this$0;
   final AudioItem audioItem;

   Radio173894AssetInfoFailedRunnable(Radio173894 radio, AudioItem item) {
      this.this$0 = radio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      // Same display path as the info callback but without a lookup: only title and description
      // come from the item.
      this.this$0.removeDialog(3);
      this.this$0.saveListState();
      this.this$0.restoreListScroll();
      this.this$0.trackInfoTitle = this.audioItem.title;
      Radio173894 activity = this.this$0;
      String empty = "";
      // Artist, album, year and the shoutcast field are set to empty strings.
      activity.trackInfoArtist = empty;
      this.this$0.trackInfoAlbum = empty;
      this.this$0.trackInfoYear = empty;
      Radio173894 target = this.this$0;
      String blank = "";
      target.trackInfoShoutcast = blank;
      this.this$0.trackInfoDescription = this.audioItem.description;
      this.this$0.updateProgressUi();
      boolean shown = true;
      this.this$0.showingTrackInfo = shown;
      this.this$0.showDialog(2);
   }
}
