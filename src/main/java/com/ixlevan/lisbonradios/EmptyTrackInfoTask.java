package com.ixlevan.lisbonradios;

final class EmptyTrackInfoTask implements Runnable {
    EmptyTrackInfoTask(Radio173899 radio173899, AudioItem aItem) {
        radio = radio173899;
        item = aItem; // Current track
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.saveListState();
        // The list position is restored right after the list state is saved, before the new title
        // and description are set, unlike TrackInfoLoadedCallback, which restores it last.
        radio.restoreListPosition();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateNowPlayingUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio173899 radio;
    final AudioItem item; // Current track
}
