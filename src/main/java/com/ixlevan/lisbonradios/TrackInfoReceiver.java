package com.ixlevan.lisbonradios;

final class TrackInfoReceiver implements InfoCallback {
    final Radio173872 owner;
    final AudioItem item;

    TrackInfoReceiver(Radio173872 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.saveListState();

        owner.trackInfoTitle = item.title;

        // A null result still opens dialog 2, with artist, album and year blank.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // The shoutcast field is always cleared, and the description always comes from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateProgressUi();

        owner.showingTrackInfo = true;

        owner.restoreScrollPosition();

        owner.showDialog(2);
    }
}
