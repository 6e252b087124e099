/*
 * Used when no tag info is available for an AudioItem: closes dialog 3 on Radio173879 and opens
 * dialog 2 with the item's own title and description.
 */
package com.ixlevan.lisbonradios;

final class Radio173879AssetInfoFailedRunnable implements Runnable {
    private final Radio173879 radio;
    private final AudioItem item;

    Radio173879AssetInfoFailedRunnable(Radio173879 radio173879, AudioItem audioItem) {
        this.radio = radio173879;
        this.item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
     * are blanked so no earlier track's values remain.
     */
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.savePlaybackState();
        // The scroll position is restored straight after it is saved, before any field is set. The
        // tag info callback instead restores it after updating the now-playing UI.
        this.radio.restoreScrollPosition();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateNowPlayingUi();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
