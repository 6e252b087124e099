/*
 * Swaps dialog 3 for dialog 2 on a Radio173876 when an item's details cannot be fetched.
 */
package com.ixlevan.lisbonradios;

final class Radio173876AssetInfoFailedRunnable implements Runnable {
    final Radio173876 radio;
    final AudioItem item;


    Radio173876AssetInfoFailedRunnable(Radio173876 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // List state is saved and scroll restored before the fields change. The info callback
        // restores only after raising showingTrackInfo.
        radio.saveListState();
        radio.restoreListScroll();
        radio.trackInfoTitle = item.title;
        // Same outcome as the info callback with a null result: only title and description come
        // from the item, the rest is cleared.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updatePlaybackUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
