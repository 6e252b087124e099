package com.ixlevan.lisbonradios;

final class Radio173881TagInfoCallback implements InfoCallback {
    final AudioItem item;
    final Radio173881 this$0;

    Radio173881TagInfoCallback(Radio173881 radio173881, AudioItem audioitem) {
        this$0 = radio173881;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo details) {
        this$0.removeDialog(3);
        this$0.saveListPosition();
        this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so values from
        // a previous track do not linger.
        if (details != null) {
            this$0.trackInfoArtist = details.artist;
            this$0.trackInfoAlbum = details.album;
            this$0.trackInfoYear = details.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since neither source carries a comment.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updatePlaybackUi();
        this$0.showingTrackInfo = true;
        this$0.restoreListPosition();
        this$0.showDialog(2);
    }
}
