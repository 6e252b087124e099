/*
 * Tag lookup callback for one AudioItem on a Radio173891 activity. It saves the list position,
 * fills the activity's info fields from the item and the lookup, refreshes the playback UI and
 * restores the scroll position before dialog 2 opens.
 */
package com.ixlevan.lisbonradios;

final class Radio173891TagInfoCallback implements InfoCallback {
	final Radio173891 owner;
	final AudioItem item;

	Radio173891TagInfoCallback(Radio173891 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.saveListPosition();
		owner.trackInfoTitle = item.title;
		// A null info clears artist, album and year so older values stay hidden.
		if(null != info) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is blanked for every tag result.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updatePlaybackUi();
		// Set before showDialog(2), so the flag is already true when the dialog opens.
		owner.showingTrackInfo = true;
		owner.restoreScrollPosition();
		owner.showDialog(2);
	}
}
