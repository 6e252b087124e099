/*
 * Used on Radio173888 when an item's info is unavailable. It closes dialog 3, saves list state and
 * restores list scroll. It then fills the trackInfo fields from the AudioItem alone, updates the
 * playback UI and opens dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173888AssetInfoFailedRunnable implements Runnable {
	Radio173888AssetInfoFailedRunnable(Radio173888 radio173888, AudioItem item) {
		super();
		this.station = radio173888;
		this.item = item;
	}

	@Override
	public final void run() {
		station.removeDialog(3);
		station.saveListState();
		station.restoreListScroll();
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

	final Radio173888 station;
	final AudioItem item;
}
