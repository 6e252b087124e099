/*
 * Removes dialog 3 on a Radio173877 and opens dialog 2 after filling the track info fields from
 * the item alone.
 */
package com.ixlevan.lisbonradios;

/**
 * Shows the item's own title and description when no track info is available.
 */
final class Radio173877AssetInfoFailedRunnable implements Runnable {
	final Radio173877 station;
	final AudioItem item;

	Radio173877AssetInfoFailedRunnable(Radio173877 radio173877, AudioItem audioItem) {
		this.station = radio173877;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.station.removeDialog(3);
		this.station.saveListState();
		// The list state is saved and its position restored before the new fields are filled and
		// before showingTrackInfo is set.
		this.station.restoreListScroll();
		this.station.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are all blanked so no text from an earlier track
		// carries into dialog 2.
		this.station.trackInfoArtist = "";
		this.station.trackInfoAlbum = "";
		this.station.trackInfoYear = "";
		this.station.trackInfoShoutcast = "";
		this.station.trackInfoDescription = this.item.description;
		// Called only after every field is set.
		this.station.updateNowPlayingUi();
		this.station.showingTrackInfo = true;
		this.station.showDialog(2);
	}
}
