/*
 * Used on Radio173882 when info for an AudioItem is unavailable. Dialog 3 is closed, and dialog 2
 * opens with the item's title and description and all other trackInfo fields blank.
 */
package com.ixlevan.lisbonradios;

final class Radio173882AssetInfoFailedRunnable implements Runnable
{ final Radio173882 station; final AudioItem audioItem;

    Radio173882AssetInfoFailedRunnable( final Radio173882 radio, final AudioItem audioItem ) {
        this.station = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.station.removeDialog(3);
        this.station.saveListPosition();
        // Saving and restoring happen back to back, before any field changes.
        this.station.restoreListPosition();
        this.station.trackInfoTitle = this.audioItem.title;
        this.station.trackInfoArtist = "";
        this.station.trackInfoAlbum = "";
        this.station.trackInfoYear = "";
        this.station.trackInfoShoutcast = "";
        this.station.trackInfoDescription = this.audioItem.description;
        this.station.updatePlaybackUi();
        this.station.showingTrackInfo = true;
        this.station.showDialog(2);
    }
}
