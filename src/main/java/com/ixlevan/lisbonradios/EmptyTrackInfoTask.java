package com.ixlevan.lisbonradios;

final class EmptyTrackInfoTask implements Runnable {
    EmptyTrackInfoTask(Radio173899 radio173899, AudioItem aItem) {
        radio = radio173899;
        item = aItem; // Current track
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // State is saved right after clearing, before the new title and description are set,
        // unlike TrackInfoLoadedCallback, which saves last.
        radio.saveTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio173899 radio;
    final AudioItem item; // Current track
}
