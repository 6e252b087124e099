/*
 * InfoCallback bound to one Radio173879 and one AudioItem. Once the tag lookup finishes, it fills
 * the trackInfo fields from the item and the TrackInfo, refreshes the now-playing UI and opens
 * dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173879TagInfoCallback implements InfoCallback {
    private final Radio173879 radio;
    private final AudioItem item;

    Radio173879TagInfoCallback(Radio173879 radio173879, AudioItem audioItem) {
        this.radio = radio173879;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null info blanks artist, album and year so
     * values from an earlier track do not remain.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        this.radio.savePlaybackState();
        this.radio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Cleared whether or not info arrived, because nothing on this path reads a value for it.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateNowPlayingUi();
        this.radio.showingTrackInfo = true;
        // The position saved at the start is restored only after the UI update, just before dialog
        // 2 opens.
        this.radio.restoreScrollPosition();
        this.radio.showDialog(2);
    }
}
