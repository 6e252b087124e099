package com.ixlevan.lisbonradios;

/**
 * Shows the track information dialog with only the title and
 * description of the audio item.
 */
final class TrackInfoResetTask implements Runnable {
	final Radio173895 owner;
	final AudioItem item;
	
	/**
	 * Instantiates a new {@link TrackInfoResetTask}.
	 * 
	 * @param owner The parent {@link Radio173895}.
	 * @param item The track information object.
	 */
	TrackInfoResetTask(Radio173895 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Fills in the basic track information and shows the dialog.
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.saveScrollPosition();
		// Unlike TrackInfoCallback, the scroll position is restored right after it is saved, before
		// the fields are filled.
		this.owner.restoreScrollPosition();
		this.owner.trackInfoTitle = this.item.title;
		// Only the title and description come from the item; the other fields are blanked.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updatePlaybackUi();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
