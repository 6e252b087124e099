package com.ixlevan.lisbonradios;

/**
 * Shows track info for one AudioItem: dialog 3 is removed before dialog 2 is shown.
 */
final class Radio173877TagInfoCallback implements InfoCallback {
	final Radio173877 this$0;
	final AudioItem val$item;

	Radio173877TagInfoCallback(Radio173877 radio173877, AudioItem audioItem) {
		this.this$0 = radio173877;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.saveListState();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result blanks artist, album and year, so values from a previous track are not
		// shown.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateNowPlayingUi();
		this.this$0.showingTrackInfo = true;
		this.this$0.restoreListScroll();
		this.this$0.showDialog(2);
	}
}
