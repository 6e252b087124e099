/*
 * Once tag info arrives, this callback replaces dialog 3 with dialog 2 on Radio173880. Before the
 * swap it saves the position, fills the trackInfo fields, syncs player state and restores the
 * scroll position.
 */
package com.ixlevan.lisbonradios;

	/**
	 * Fills the track info fields before showDialog(2) so the dialog reads the new values.
	 */
	final class Radio173880TagInfoCallback implements InfoCallback {
		final Radio173880 outer;
		private final AudioItem item;
		Radio173880TagInfoCallback(Radio173880 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.savePosition();
			outer.trackInfoTitle = item.title;
			// A null result gives empty strings instead of nulls, and only the title and
			// description come from the item.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			// Cleared on both branches, so a shoutcast value from an earlier track never reaches
			// dialog 2.
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.syncPlayerState();
			outer.showingTrackInfo = true;
			outer.restoreScrollPosition();
			outer.showDialog(2);
		}
	}
