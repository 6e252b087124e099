/*
 * Fills a Radio173871's track info fields from one AudioItem plus any fetched tag data and
 * refreshes now-playing. It then removes dialog 3 and opens dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173871TagInfoCallback implements InfoCallback {
	final Radio173871 easeTtsPlayer;
	final AudioItem item;
	
	Radio173871TagInfoCallback(Radio173871 tts, AudioItem item) {
		easeTtsPlayer = tts;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		easeTtsPlayer.removeDialog(3);
		// List state is saved here but restored only after the fields are set and the flag is
		// raised. The failure runnable, by contrast, restores straight after saving.
		easeTtsPlayer.saveListState();
		easeTtsPlayer.trackInfoTitle = item.title;
		// Null info leaves artist, album and year blank. Title and description always come from
		// the item.
		if (info != null) {
			easeTtsPlayer.trackInfoArtist = info.artist;
			easeTtsPlayer.trackInfoAlbum = info.album;
			easeTtsPlayer.trackInfoYear = info.year;
		}
		else {
			easeTtsPlayer.trackInfoArtist = "";
			easeTtsPlayer.trackInfoAlbum = "";
			easeTtsPlayer.trackInfoYear = "";
		}
		// Always blanked, because this path never fills shoutcast text.
		easeTtsPlayer.trackInfoShoutcast = "";
		easeTtsPlayer.trackInfoDescription = item.description;
		easeTtsPlayer.updateNowPlaying();
		// showingTrackInfo is set before the list position is restored.
		easeTtsPlayer.showingTrackInfo = true;
		easeTtsPlayer.restoreListPosition();
		easeTtsPlayer.showDialog(2);
	}
}
