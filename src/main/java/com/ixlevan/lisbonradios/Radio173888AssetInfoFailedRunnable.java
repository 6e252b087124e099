package com.ixlevan.lisbonradios;

final class Radio173888AssetInfoFailedRunnable implements Runnable {
	Radio173888AssetInfoFailedRunnable(Radio173888 radio173888, AudioItem item) {
		super();
		this.this$0 = radio173888;
		this.val$a = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.saveListState();
		this$0.restoreListScroll();
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.updatePlaybackUi();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	final Radio173888 this$0;
	final AudioItem val$a;
}
