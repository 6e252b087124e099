/*
 * Fallback for an item whose info cannot be read. On the Radio173894 activity it closes dialog 3,
 * saves the list state, restores the list scroll and opens dialog 2 with the item's title and
 * description only.
 */
package com.ixlevan.lisbonradios;

final class Radio173894AssetInfoFailedRunnable implements Runnable {
   final Radio173894 station;
   final AudioItem audioItem;

   Radio173894AssetInfoFailedRunnable(Radio173894 radio, AudioItem item) {
      this.station = radio;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      // Same display path as the info callback but without a lookup: only title and description
      // come from the item.
      this.station.removeDialog(3);
      this.station.saveListState();
      this.station.restoreListScroll();
      this.station.trackInfoTitle = this.audioItem.title;
      // activity and target below are only local aliases of station.
      Radio173894 activity = this.station;
      String empty = "";
      // Artist, album, year and the shoutcast field are set to empty strings.
      activity.trackInfoArtist = empty;
      this.station.trackInfoAlbum = empty;
      this.station.trackInfoYear = empty;
      Radio173894 target = this.station;
      String blank = "";
      target.trackInfoShoutcast = blank;
      this.station.trackInfoDescription = this.audioItem.description;
      // updateProgressUi runs after every field is set and before the flag is raised and the
      // dialog opens.
      this.station.updateProgressUi();
      boolean shown = true;
      this.station.showingTrackInfo = shown;
      this.station.showDialog(2);
   }
}
