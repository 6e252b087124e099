/*
 * Fills the radio's track-info fields once track info arrives, removing dialog 3 and then showing
 * dialog 2. A null info blanks artist, album and year, while title and description always come
 * from the current track. The list position is restored only after every field and the now-playing
 * UI are updated.
 */
package com.ixlevan.lisbonradios;

final class TrackInfoLoadedCallback implements InfoCallback {
    TrackInfoLoadedCallback(Radio173899 radio173899, AudioItem aItem) {
        radio = radio173899;
        item = aItem; // Current track
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.saveListState();
        radio.trackInfoTitle = item.title;

        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlayingUi();
        radio.showingTrackInfo = true;
        radio.restoreListPosition();
        radio.showDialog(2);
    }

    final Radio173899 radio;
    final AudioItem item; // Current track
}
