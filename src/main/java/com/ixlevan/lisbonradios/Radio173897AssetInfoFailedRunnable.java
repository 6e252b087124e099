/*
 * Closes dialog 3, keeps the list's saved state and scroll, then fills the station's track-info
 * fields from the item alone, refreshes the now-playing view and opens dialog 2.
 */
package com.ixlevan.lisbonradios;

	final class Radio173897AssetInfoFailedRunnable
		implements Runnable
	{

		final Radio173897 station;
		final AudioItem item;

		@Override
		public final void run()
		{
			station.removeDialog(3);
			station.saveListState();
			station.restoreListScroll();
			station.trackInfoTitle = item.title;
			// No lookup result exists here, so every looked-up field is cleared. Only the item's
			// title and description remain.
			station.trackInfoArtist = "";
			station.trackInfoAlbum = "";
			station.trackInfoYear = "";
			station.trackInfoShoutcast = "";
			station.trackInfoDescription = item.description;
			station.updateNowPlayingUi();
			// The flag is set before dialog 2 opens, so it is already true when that dialog is
			// shown.
			station.showingTrackInfo = true;
			station.showDialog(2);
		}

		Radio173897AssetInfoFailedRunnable(Radio173897 radio, AudioItem audioitem)
		{
			station = radio;
			item = audioitem;
		}
	}
