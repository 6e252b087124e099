package com.ixlevan.lisbonradios;

/**
 * Receives the track info of an {@link AudioItem} and shows it in a dialog.
 * 
 */
final class TrackInfoReceiver implements InfoCallback {
	/** The activity that requested the track info. */
	final Radio173883 activity;
	/** The {@link AudioItem}. */
	final AudioItem    item;

	TrackInfoReceiver(Radio173883 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Shows the track info dialog, with empty fields if <code>trackInfo</code> is <code>null</code>.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		activity.removeDialog(3);
		// The scroll position is saved before the fields change and restored afterwards.
		activity.saveScrollPosition();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings rather than null, so the dialog shows blank fields.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast is always cleared, whether or not info arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.restoreScrollPosition();
		activity.showingTrackInfo = true;
		activity.updatePlaybackUi();
		activity.showDialog(2);
	}
}
