/*
 * Finishes a tag lookup for one AudioItem on Radio173885. It fills the trackInfo fields from the
 * item and any TrackInfo, calls updateFromService, and swaps dialog 3 for dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173885TagInfoCallback implements InfoCallback {
    final Radio173885 radio;
    final AudioItem item;

    Radio173885TagInfoCallback(Radio173885 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed and old info cleared before the new fields are filled and dialog 2
        // is shown.
        radio.removeDialog(3);
        radio.saveScrollPosition();

        radio.trackInfoTitle = item.title;

        // Null metadata leaves artist, album and year as empty strings, and the title and
        // description still come from the item.
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Always blank, because neither the item nor the TrackInfo is read for it.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateFromService();
        radio.showingTrackInfo = true;

        // The scroll position is restored only after updateFromService and showingTrackInfo, just
        // before dialog 2 opens.
        radio.restoreScrollPosition();
        radio.showDialog(2);
    }
}
