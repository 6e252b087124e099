/*
 * Finishes a tag read for one AudioItem on the Radio173897 screen. It closes dialog 3 and copies
 * the item's and the tags' fields into the screen's track-info fields. It then refreshes the
 * now-playing views and opens dialog 2.
 */
package com.ixlevan.lisbonradios;

	final class Radio173897TagInfoCallback implements InfoCallback
	{
		final Radio173897 station;
		final AudioItem item;

		Radio173897TagInfoCallback(Radio173897 radio, AudioItem audioitem)
		{
			station = radio;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			station.removeDialog(3);
			// saveListState comes before the fields and views change, and restoreListScroll only
			// after updateNowPlayingUi, so the refresh happens between the two.
			station.saveListState();
			// The title and description always come from the item, whether or not track info
			// arrived.
			station.trackInfoTitle = item.title;
			// Without track info the fields are set to empty strings, so values from an earlier
			// track never show.
			if(trackinfo != null)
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
			// This path never fills the shoutcast field.
			station.trackInfoShoutcast = "";
			station.trackInfoDescription = item.description;
			station.updateNowPlayingUi();
			station.showingTrackInfo = true;
			station.restoreListScroll();
			station.showDialog(2);
		}
	}
