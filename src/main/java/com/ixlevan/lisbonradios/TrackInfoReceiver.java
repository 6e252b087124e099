package com.ixlevan.lisbonradios;

final class TrackInfoReceiver implements InfoCallback {
    final Radio173872 owner;
    final AudioItem item;

    TrackInfoReceiver(Radio173872 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        owner.removeDialog(3);

        Radio173872.access$5200(owner);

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

        Radio173872.access$5000(owner);

        owner.showingTrackInfo = true;

        Radio173872.access$5400(owner);

        owner.showDialog(2);
    }
}
