/*
 * Shows dialog 2 on Radio173881 for an AudioItem whose info could not be read. It uses only the
 * item's title and description and blanks artist, album, year and shoutcast.
 */
package com.ixlevan.lisbonradios;

final class Radio173881AssetInfoFailedRunnable implements Runnable {
    final AudioItem item;
    final Radio173881 station;

    Radio173881AssetInfoFailedRunnable(Radio173881 radio173881, AudioItem audioitem) {
        station = radio173881;
        item = audioitem;
    }

    @Override
    public final void run() {
        station.removeDialog(3);
        station.saveListPosition();
        // The list position is restored right after it is saved, before any field changes.
        station.restoreListPosition();
        station.trackInfoTitle = item.title;
        station.trackInfoArtist = "";
        station.trackInfoAlbum = "";
        station.trackInfoYear = "";
        station.trackInfoShoutcast = "";
        station.trackInfoDescription = item.description;
        station.updatePlaybackUi();
        // Marked ready before the dialog is shown.
        station.showingTrackInfo = true;
        station.showDialog(2);
    }
}
