/*
 * Handles tag info for one AudioItem on Radio173882. It closes dialog 3, saves the list position,
 * fills the trackInfo fields from the item and the TrackInfo, updates the playback UI, sets
 * showingTrackInfo, restores the list position and opens dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173882TagInfoCallback
implements InfoCallback {
    final Radio173882 station;
    final AudioItem audioItem;

    Radio173882TagInfoCallback(Radio173882 radio173882, AudioItem audioItem) {
        this.station = radio173882;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.station.removeDialog(3);
        this.station.saveListPosition();
        // The local radio173882 is reassigned to this.station before each write and to nothing
        // else, so every write lands on the same station.
        Radio173882 radio173882 = this.station;
        radio173882.trackInfoTitle = this.audioItem.title;
        // A null trackInfo still shows the dialog. Artist, album and year are blank, and the title
        // and description come from the audio item.
        if (trackInfo != null) {
            radio173882 = this.station;
            radio173882.trackInfoArtist = trackInfo.artist;
            radio173882 = this.station;
            radio173882.trackInfoAlbum = trackInfo.album;
            radio173882 = this.station;
            radio173882.trackInfoYear = trackInfo.year;
        } else {
            radio173882 = this.station;
            radio173882.trackInfoArtist = "";
            radio173882 = this.station;
            radio173882.trackInfoAlbum = "";
            radio173882 = this.station;
            radio173882.trackInfoYear = "";
        }
        radio173882 = this.station;
        // The shoutcast field is always cleared on this path.
        radio173882.trackInfoShoutcast = "";
        radio173882 = this.station;
        radio173882.trackInfoDescription = this.audioItem.description;
        this.station.updatePlaybackUi();
        radio173882 = this.station;
        radio173882.showingTrackInfo = true;
        // The position is restored after the UI update and just before dialog 2.
        this.station.restoreListPosition();
        this.station.showDialog(2);
    }
}
