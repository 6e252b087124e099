/*
 * Finishes a tag read on the Radio173898 screen: the item supplies title and description, the tags
 * supply artist, album and year, and dialog 3 gives way to dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173898TagInfoCallback implements InfoCallback {
	final Radio173898 radio;
	final AudioItem item;

	Radio173898TagInfoCallback(Radio173898 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);
			radio.saveListState();
			radio.trackInfoTitle = item.title;
			// A null TrackInfo blanks the three tag fields, so values of an earlier track never
			// show.
			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.updateNowPlayingUi();
			// Flag and fields are set before dialog 2 is shown.
			radio.showingTrackInfo = true;
			radio.restoreListScroll();
			radio.showDialog(2);

		}

}
