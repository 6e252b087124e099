/*
 * Fallback for a Radio173873 when an item's track info cannot be read: dialog 2 shows only the
 * item's own title and description.
 */
package com.ixlevan.lisbonradios;

final class Radio173873AssetInfoFailedRunnable implements Runnable
{
    final Radio173873 radio;
    final AudioItem item;
    
    Radio173873AssetInfoFailedRunnable(final Radio173873 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and description. Artist, album and year
        // are cleared so nothing from an earlier track appears.
        this.radio.removeDialog(3);
        // The list position is saved and at once restored, before any field changes.
        this.radio.saveListPosition();
        this.radio.restoreScrollPosition();
        this.radio.trackInfoTitle = this.item.title;
        // Chained assignment: artist, then album, then year all receive the same empty string.
        this.radio.trackInfoYear = (this.radio.trackInfoAlbum = (this.radio.trackInfoArtist = ""));
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updatePlaybackUi();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
