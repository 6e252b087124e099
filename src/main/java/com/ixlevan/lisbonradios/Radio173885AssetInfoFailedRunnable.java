/*
 * Used on Radio173885 when info for an AudioItem is unavailable. It closes dialog 3, saves and
 * restores the scroll position, and writes the item's title and description with the other fields
 * blank. It then calls updateFromService and opens dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173885AssetInfoFailedRunnable implements Runnable {
    final Radio173885 radio;
    final AudioItem item;

    Radio173885AssetInfoFailedRunnable(Radio173885 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the metadata callback, this updates the now-playing info before the fields are
        // filled, and it leaves artist, album and year empty.
        radio.removeDialog(3);
        radio.saveScrollPosition();
        radio.restoreScrollPosition();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // updateFromService actually runs after every trackInfo field has been written.
        radio.updateFromService();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
