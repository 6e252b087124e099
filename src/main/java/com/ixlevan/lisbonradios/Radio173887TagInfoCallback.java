/*
 * Runs when a tag lookup for one AudioItem finishes on Radio173887. It saves list state, writes
 * the trackInfo fields, syncs the playback UI, restores the list scroll and shows dialog 2.
 */
package com.ixlevan.lisbonradios;

/**
 * Fills the radio's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Radio173887TagInfoCallback implements InfoCallback
{
    final Radio173887 radio;
    final AudioItem item;

    Radio173887TagInfoCallback(final Radio173887 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.saveListState();
        this.radio.trackInfoTitle = this.item.title;
        // A null trackInfo is allowed. Artist, album and year then become blank, while the title
        // and description still come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            final Radio173887 radio173887 = this.radio;
            final String trackInfoArtist = "";
            radio173887.trackInfoArtist = trackInfoArtist;
            radio173887.trackInfoAlbum = trackInfoArtist;
            this.radio.trackInfoYear = trackInfoArtist;
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.syncPlaybackUi();
        // Set before showDialog, which comes last.
        this.radio.showingTrackInfo = true;
        // The list scroll is restored after syncPlaybackUi, whereas the failure runnable restores
        // it before the fields change.
        this.radio.restoreListScroll();
        this.radio.showDialog(2);
    }
}
