/*
 * Fallback for an item whose info cannot be read. It closes dialog 3 on the Radio173891 activity
 * and opens dialog 2 with the item's title and description and all other fields empty.
 */
package com.ixlevan.lisbonradios;

final class Radio173891AssetInfoFailedRunnable implements Runnable {
	final Radio173891 owner;
	final AudioItem item;

	Radio173891AssetInfoFailedRunnable(Radio173891 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.saveListPosition();
		owner.restoreScrollPosition();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updatePlaybackUi();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
