/*
 * Puts a Radio173874 into its track info dialog using only an AudioItem's own text, after removing
 * dialog 3.
 */
package com.ixlevan.lisbonradios;

final class Radio173874AssetInfoFailedRunnable implements Runnable {
	final Radio173874 activity;
	final AudioItem item;
		
	Radio173874AssetInfoFailedRunnable(Radio173874 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This is used when no track info is available. It fills only the title and description
		// from the item and clears every other field.
		activity.removeDialog(3);
		// State is saved and the scroll restored at once, before the fields change. The info
		// callback instead restores only after raising the flag.
		activity.saveState();

		activity.restoreScroll();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.updatePlaybackUi();

		// The flag is set before showDialog(2) is called, as in the listener that receives track
		// info.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
