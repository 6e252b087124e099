/*
 * Fallback used when an item's info cannot be read. On the Radio173890 activity it closes dialog
 * 3, saves and restores the scroll position, and opens dialog 2 with only the item's title and
 * description and the other fields empty.
 */
package com.ixlevan.lisbonradios;

final class Radio173890AssetInfoFailedRunnable implements Runnable {
	  final Radio173890 station;
	  final AudioItem item;

	  Radio173890AssetInfoFailedRunnable(Radio173890 radio, AudioItem audioitem) {
		  station = radio;
		  item = audioitem;
	  }

	@Override
	public final void run()
	{
	  // Shows the same details as a null info result, but restoreScrollPosition runs before the
	  // fields are filled in.
	  station.removeDialog(3);
	  station.saveScrollPosition();
	  station.restoreScrollPosition();
	  station.trackInfoTitle = item.title;
	  station.trackInfoArtist = "";
	  station.trackInfoAlbum = "";
	  station.trackInfoYear = "";
	  station.trackInfoShoutcast = "";
	  station.trackInfoDescription = item.description;
	  station.updatePlaybackUi();
	  station.showingTrackInfo = true;
	  station.showDialog(2);
	}
}
