/*
 * Fills the Radio173888 activity's track info fields from a tag lookup on one AudioItem and opens
 * dialog 2 in place of dialog 3. The item is fixed at construction, so each lookup needs its own
 * callback object.
 */
package com.ixlevan.lisbonradios;

final class Radio173888TagInfoCallback implements InfoCallback {
	Radio173888TagInfoCallback(Radio173888 radio173888, AudioItem item) {
		super();
		this.station = radio173888;
		this.item = item;
	}

	/**
	 * The list state is saved before the fields change and the list position restored before
	 * dialog 2 opens.
	 * Without track info, artist, album and year are blank; title and description always come from
	 * the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		station.removeDialog(3);
		station.saveListState();
		station.trackInfoTitle = item.title;
		if (trackInfo != null) {
			station.trackInfoArtist = trackInfo.artist;
			station.trackInfoAlbum = trackInfo.album;
			station.trackInfoYear = trackInfo.year;
		}
		else {
			station.trackInfoArtist = "";
			station.trackInfoAlbum = "";
			station.trackInfoYear = "";
		}
		// The shoutcast field is blanked for every tag result, whether info was found or not.
		station.trackInfoShoutcast = "";
		station.trackInfoDescription = item.description;
		station.updatePlaybackUi();
		station.showingTrackInfo = true;
		station.restoreListScroll();
		station.showDialog(2);
	}

	final Radio173888 station;
	final AudioItem item;
}
