package com.ixlevan.lisbonradios;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio173872 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio173872 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Radio173872.access$5200(owner);

        Radio173872.access$5400(owner);

        // Blanks are written so dialog 2 shows nothing left over from an earlier track.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio173872.access$5000(owner);

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
