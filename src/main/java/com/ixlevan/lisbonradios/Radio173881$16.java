package com.ixlevan.lisbonradios;

final class Radio173881$16 implements TrackDetailsListener {
    final AudioItem item;
    final Radio173881 this$0;

    Radio173881$16(Radio173881 radio173881, AudioItem audioitem) {
        this$0 = radio173881;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this$0.removeDialog(3);
        Radio173881.access$5200(this$0);
        this$0.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked so values from
        // a previous track do not linger.
        if (details != null) {
            this$0.infoArtist = details.artist;
            this$0.infoAlbum = details.album;
            this$0.infoYear = details.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Always cleared, since neither source carries a comment.
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Radio173881.access$5000(this$0);
        this$0.trackInfoReady = true;
        Radio173881.access$5400(this$0);
        this$0.showDialog(2);
    }
}
