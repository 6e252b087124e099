/*
 * Fills the track info fields of a Radio173871 from one AudioItem when no track details are
 * available, then opens dialog 2 after removing dialog 3.
 */
package com.ixlevan.lisbonradios;

/**
 * Shows the same details as the info callback, but with no fetched artist, album or year.
 */
final class Radio173871AssetInfoFailedRunnable implements Runnable {
	final Radio173871 easeTtsPlayer;
	final AudioItem item;
	
	Radio173871AssetInfoFailedRunnable(Radio173871 tts, AudioItem item) {
		easeTtsPlayer = tts;
		this.item = item;
	}
	
	@Override
	public final void run() {
		easeTtsPlayer.removeDialog(3);
		easeTtsPlayer.saveListState();
		// The list state is saved and its position restored before the item's title and
		// description are set.
		easeTtsPlayer.restoreListPosition();
		easeTtsPlayer.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so nothing from an earlier track is left
		// in the dialog.
		easeTtsPlayer.trackInfoArtist = "";
		easeTtsPlayer.trackInfoAlbum = "";
		easeTtsPlayer.trackInfoYear = "";
		easeTtsPlayer.trackInfoShoutcast = "";
		easeTtsPlayer.trackInfoDescription = item.description;
		easeTtsPlayer.updateNowPlaying();
		easeTtsPlayer.showingTrackInfo = true;
		easeTtsPlayer.showDialog(2);
	}
}
