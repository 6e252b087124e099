/*
 * Once tag info for one AudioItem arrives, this callback closes dialog 3 on Radio173881 and saves
 * the list position. It then fills the trackInfo fields, updates the playback UI, restores the
 * list position and opens dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173881TagInfoCallback implements InfoCallback {
    final AudioItem item;
    final Radio173881 station;

    Radio173881TagInfoCallback(Radio173881 radio173881, AudioItem audioitem) {
        station = radio173881;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo details) {
        station.removeDialog(3);
        station.saveListPosition();
        station.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so values from
        // a previous track do not linger.
        if (details != null) {
            station.trackInfoArtist = details.artist;
            station.trackInfoAlbum = details.album;
            station.trackInfoYear = details.year;
        } else {
            station.trackInfoArtist = "";
            station.trackInfoAlbum = "";
            station.trackInfoYear = "";
        }
        // Always cleared, since neither source carries a comment.
        station.trackInfoShoutcast = "";
        station.trackInfoDescription = item.description;
        station.updatePlaybackUi();
        station.showingTrackInfo = true;
        // Restored after updatePlaybackUi and after showingTrackInfo is set. The failure runnable
        // instead restores right after saving.
        station.restoreListPosition();
        station.showDialog(2);
    }
}
