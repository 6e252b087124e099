/*
 * Used on Radio173887 when an item's info is unavailable. It closes dialog 3, saves list state and
 * restores list scroll. It then writes the item's title and description with the other fields
 * blank, syncs the playback UI and opens dialog 2.
 */
package com.ixlevan.lisbonradios;

/**
 * Same fields as Radio173887TagInfoCallback with no track info, but restoreListScroll runs before the fields are
 * set.
 */
final class Radio173887AssetInfoFailedRunnable implements Runnable
{
    final Radio173887 radio;
    final AudioItem item;

    Radio173887AssetInfoFailedRunnable(final Radio173887 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.saveListState();
        this.radio.restoreListScroll();
        this.radio.trackInfoTitle = this.item.title;
        final Radio173887 radio173887 = this.radio;
        // One empty string is assigned to artist, album and year, so all three end up blank.
        final String trackInfoArtist = "";
        radio173887.trackInfoArtist = trackInfoArtist;
        radio173887.trackInfoAlbum = trackInfoArtist;
        this.radio.trackInfoYear = trackInfoArtist;
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.syncPlaybackUi();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
