package com.ixlevan.lisbonradios;

/**
 * Shows the track info dialog with only the title and description of the item.
 * 
 */
final class TrackInfoFallback implements Runnable {
	/** The activity that requested the track info. */
	final Radio173883 activity;
	/** The {@link AudioItem}. */
	final AudioItem    item;

	public TrackInfoFallback(Radio173883 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** Shows the dialog without artist, album and year. */
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.saveScrollPosition();
		// Unlike TrackInfoReceiver, the UI is refreshed before the fields are set and before
		// showingTrackInfo becomes true.
		activity.updatePlaybackUi();

		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are always blank here.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.restoreScrollPosition();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
