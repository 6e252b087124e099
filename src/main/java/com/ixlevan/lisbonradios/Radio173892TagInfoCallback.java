/*
 * Tag lookup callback for one AudioItem on a Radio173892 activity. It closes dialog 3, saves the
 * list state and fills the activity's info fields from the item and the lookup. It then refreshes
 * the playback UI, restores the list position and opens dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173892TagInfoCallback implements com.ixlevan.lisbonradios.InfoCallback
{

   final Radio173892 station;
   final AudioItem track;

   Radio173892TagInfoCallback(Radio173892 radio, AudioItem item)
   {
      station = radio;
      track = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      station.removeDialog(3);
      station.saveListState();
      station.trackInfoTitle = track.title;
      // A null result still shows the dialog, with artist, album and year blanked so values from
      // an earlier track do not remain.
      if (trackinfo != null)
      {
         station.trackInfoArtist = trackinfo.artist;
         station.trackInfoAlbum = trackinfo.album;
         station.trackInfoYear = trackinfo.year;
      } else
      {
         station.trackInfoArtist = "";
         station.trackInfoAlbum = "";
         station.trackInfoYear = "";
      }
      // Always cleared on this path.
      station.trackInfoShoutcast = "";
      station.trackInfoDescription = track.description;
      station.updatePlaybackUi();
      station.showingTrackInfo = true;
      // The list position is restored after every field is set and just before the dialog opens.
      station.restoreListPosition();
      station.showDialog(2);
   }
}
