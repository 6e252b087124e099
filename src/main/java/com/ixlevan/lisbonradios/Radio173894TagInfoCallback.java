/*
 * Tag lookup callback for one AudioItem on a Radio173894 activity. It closes dialog 3, saves the
 * list state and copies the item's title and description, plus any found artist, album and year,
 * into the activity's fields. It then refreshes the progress UI and restores the list scroll
 * before dialog 2 opens.
 */
package com.ixlevan.lisbonradios;

final class Radio173894TagInfoCallback implements InfoCallback {
   final Radio173894 station;
   final AudioItem audioItem;

   Radio173894TagInfoCallback(Radio173894 radio, AudioItem item) {
      this.station = radio;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      this.station.removeDialog(3);
      this.station.saveListState();
      this.station.trackInfoTitle = this.audioItem.title;
      // A null trackInfo empties artist, album and year, so values from an earlier item are not
      // shown.
      if(trackInfo != null) {
         this.station.trackInfoArtist = trackInfo.artist;
         this.station.trackInfoAlbum = trackInfo.album;
         this.station.trackInfoYear = trackInfo.year;
      } else {
         // activity is only a local alias of station.
         Radio173894 activity = this.station;
         String empty = "";
         activity.trackInfoArtist = empty;
         this.station.trackInfoAlbum = empty;
         this.station.trackInfoYear = empty;
      }

      Radio173894 activity = this.station;
      String empty = "";
      activity.trackInfoShoutcast = empty;
      this.station.trackInfoDescription = this.audioItem.description;
      // updateProgressUi runs after every field is set and before the flag is raised.
      this.station.updateProgressUi();
      Radio173894 target = this.station;
      boolean shown = true;
      // All track fields are assigned before showDialog(2), so the dialog reads the current
      // values.
      target.showingTrackInfo = shown;
      // The saved list scroll is restored just before dialog 2 opens.
      this.station.restoreListScroll();
      this.station.showDialog(2);
   }
}
