package com.ixlevan.lisbonradios;

/**
 * Shows the item's own title and description when no track info is available.
 */
final class Radio173877AssetInfoFailedRunnable implements Runnable {
	final Radio173877 this$0;
	final AudioItem val$item;

	Radio173877AssetInfoFailedRunnable(Radio173877 radio173877, AudioItem audioItem) {
		this.this$0 = radio173877;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.saveListState();
		// The list state is saved and its position restored before the new fields are filled and
		// before showingTrackInfo is set.
		this.this$0.restoreListScroll();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateNowPlayingUi();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
