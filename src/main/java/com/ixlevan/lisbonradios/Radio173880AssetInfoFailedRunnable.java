/*
 * Used on Radio173880 when an item's info cannot be read. It closes dialog 3, saves and restores
 * the position, fills the trackInfo fields from the AudioItem alone, syncs player state and opens
 * dialog 2.
 */
package com.ixlevan.lisbonradios;

	/**
	 * Same as the info callback but with no track info: only the title and description are set,
	 * and the other fields are cleared.
	 */
	final class Radio173880AssetInfoFailedRunnable implements Runnable {
		final Radio173880 outer;
		private final AudioItem item;
		Radio173880AssetInfoFailedRunnable(Radio173880 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.savePosition();
			outer.restoreScrollPosition();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.syncPlayerState();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}
