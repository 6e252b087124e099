/*
 * Fills a Radio173877's track info dialog with an AudioItem's own title and description plus
 * artist, album and year from a tag result.
 */
package com.ixlevan.lisbonradios;

/**
 * Shows track info for one AudioItem: dialog 3 is removed before dialog 2 is shown.
 */
final class Radio173877TagInfoCallback implements InfoCallback {
	final Radio173877 station;
	final AudioItem item;

	Radio173877TagInfoCallback(Radio173877 radio173877, AudioItem audioItem) {
		this.station = radio173877;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.station.removeDialog(3);
		// List state saved here is restored only after the fields are filled and showingTrackInfo
		// is set.
		this.station.saveListState();
		this.station.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so values from a previous track are not
		// shown.
		if (trackInfo != null) {
			this.station.trackInfoArtist = trackInfo.artist;
			this.station.trackInfoAlbum = trackInfo.album;
			this.station.trackInfoYear = trackInfo.year;
		} else {
			this.station.trackInfoArtist = "";
			this.station.trackInfoAlbum = "";
			this.station.trackInfoYear = "";
		}
		// Always cleared on this path.
		this.station.trackInfoShoutcast = "";
		this.station.trackInfoDescription = this.item.description;
		// Called only after all six fields are assigned.
		this.station.updateNowPlayingUi();
		this.station.showingTrackInfo = true;
		this.station.restoreListScroll();
		this.station.showDialog(2);
	}
}
