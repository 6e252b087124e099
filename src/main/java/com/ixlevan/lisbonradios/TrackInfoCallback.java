package com.ixlevan.lisbonradios;

/**
 * Callback that shows the track information dialog once the
 * track information has been retrieved.
 */
final class TrackInfoCallback implements InfoCallback {
	final Radio173895 owner;
	final AudioItem item;

	/**
	 * Instantiates a new {@link TrackInfoCallback}.
	 * 
	 * @param owner The parent {@link Radio173895}.
	 * @param item The track information object.
	 */
	TrackInfoCallback(Radio173895 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * The parsed track information handler.
	 * @param trackInfo The track information object, may be null.
	 */
	@Override
	final public void onTrackInfo(TrackInfo trackInfo) {
		// Results are dropped while activityPaused is set.
		if (this.owner.activityPaused) {
			return;
		}
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		// The list position is saved before the fields are filled in.
		this.owner.saveScrollPosition();
		this.owner.trackInfoTitle = this.item.title;
		// With no track information, empty strings are written rather than leaving the previous
		// values.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always cleared, whether or not information was found.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updatePlaybackUi();
		// Set before restoreScrollPosition().
		this.owner.showingTrackInfo = true;
		this.owner.restoreScrollPosition();
		this.owner.showDialog(2);
	}
}
