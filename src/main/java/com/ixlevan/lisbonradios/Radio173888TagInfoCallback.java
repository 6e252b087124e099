package com.ixlevan.lisbonradios;

final class Radio173888TagInfoCallback implements InfoCallback {
	Radio173888TagInfoCallback(Radio173888 radio173888, AudioItem item) {
		super();
		this.this$0 = radio173888;
		this.val$a = item;
	}

	/**
	 * The list state is saved before the fields change and the list position restored before
	 * dialog 2 opens.
	 * Without track info, artist, album and year are blank; title and description always come from
	 * the item.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		this$0.saveListState();
		this$0.trackInfoTitle = val$a.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updatePlaybackUi();
		this$0.showingTrackInfo = true;
		this$0.restoreListScroll();
		this$0.showDialog(2);
	}

	final Radio173888 this$0;
	final AudioItem val$a;
}
