/*
 * Fallback when an item's info cannot be read. On the Radio173892 activity it closes dialog 3,
 * saves the list state, restores the list position and opens dialog 2 with only the item's title
 * and description.
 */
package com.ixlevan.lisbonradios;

final class Radio173892AssetInfoFailedRunnable
   implements Runnable
{

   final Radio173892 station;
   final AudioItem track;

   Radio173892AssetInfoFailedRunnable(Radio173892 radio, AudioItem item)
   {
      station = radio;
      track = item;
   }

   /**
    * Shows the info dialog using only the track's own title and description. Every looked-up field
    * is cleared so nothing from an earlier track remains.
    */
   @Override
   public final void run()
   {
      station.removeDialog(3);
      station.saveListState();
      station.restoreListPosition();
      station.trackInfoTitle = track.title;
      station.trackInfoArtist = "";
      station.trackInfoAlbum = "";
      station.trackInfoYear = "";
      station.trackInfoShoutcast = "";
      station.trackInfoDescription = track.description;
      station.updatePlaybackUi();
      // Set before showDialog(2) is called.
      station.showingTrackInfo = true;
      station.showDialog(2);
   }
}
