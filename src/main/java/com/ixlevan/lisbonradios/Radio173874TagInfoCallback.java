/*
 * Turns a fetched tag result into the track info dialog of a Radio173874. Title and description
 * always come from the item; only artist, album and year come from the result.
 */
package com.ixlevan.lisbonradios;

final class Radio173874TagInfoCallback implements InfoCallback {
	final Radio173874 activity;
	final AudioItem item;
	
	Radio173874TagInfoCallback(Radio173874 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.saveState();

		activity.trackInfoTitle = item.title;
		// With a null track, artist, album and year become empty strings, so no values from an
		// earlier item remain.
		if(track != null) {
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is always cleared on this path.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.updatePlaybackUi();

		// The flag is set before showDialog(2) is called.
		activity.showingTrackInfo = true;
		// Scroll is restored only after the fields and flag are set, matching the state saved at
		// the start.
		activity.restoreScroll();
		activity.showDialog(2);
	}
}
