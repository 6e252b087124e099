/*
 * Fills the Radio173898 screen's track-info fields for an item whose info could not be read, using
 * only the item's title and description and blanking the rest, then opens dialog 2 after closing
 * dialog 3.
 */
package com.ixlevan.lisbonradios;

final class Radio173898AssetInfoFailedRunnable implements Runnable {
	final Radio173898 radio;
	final AudioItem item;

	Radio173898AssetInfoFailedRunnable(Radio173898 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
		public final void run() {
			radio.removeDialog(3);
			radio.saveListState();
			radio.restoreListScroll();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.updateNowPlayingUi();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}

}
