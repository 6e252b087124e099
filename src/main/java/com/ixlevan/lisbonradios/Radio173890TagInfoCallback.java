/*
 * Tag lookup callback for one AudioItem on a Radio173890 activity. It replaces dialog 3 with
 * dialog 2 and fills the activity's info fields from the lookup and the item, saving the scroll
 * position before the fields change.
 */
package com.ixlevan.lisbonradios;

final class Radio173890TagInfoCallback implements InfoCallback {
  final Radio173890 station;
  final AudioItem item;
  
  Radio173890TagInfoCallback(Radio173890 radio, AudioItem audioitem) {
	  station = radio;
	  item = audioitem;
  }

  /**
   * Removes dialog 3 and always opens dialog 2 with the item's title and description, whatever the
   * lookup returned.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
      // A result that arrives while the activity is finishing is dropped.
      if (station.isFinishing()) return;
      station.removeDialog(3);
      station.saveScrollPosition();
      station.trackInfoTitle = item.title;
      // A null info still opens the dialog, with artist, album and year shown as empty strings.
      if (info != null)
      {
        station.trackInfoArtist = info.artist;
        station.trackInfoAlbum = info.album;
        station.trackInfoYear = info.year;
      }
      else
      {
        station.trackInfoArtist = "";
        station.trackInfoAlbum = "";
        station.trackInfoYear = "";
      }
      // Shoutcast detail is blanked for every tag result.
      station.trackInfoShoutcast = "";
      station.trackInfoDescription = item.description;
      station.updatePlaybackUi();
      station.showingTrackInfo = true;
      // The scroll position saved above is restored after the UI update and right before dialog 2
      // opens.
      station.restoreScrollPosition();
      station.showDialog(2);
  }
  
}
