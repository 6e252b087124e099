package com.ixlevan.lisbonradios;

final class Radio173881$17 implements Runnable {
    final AudioItem item;
    final Radio173881 this$0;

    Radio173881$17(Radio173881 radio173881, AudioItem audioitem) {
        this$0 = radio173881;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio173881.access$5200(this$0);
        Radio173881.access$5400(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Radio173881.access$5000(this$0);
        // Marked ready before the dialog is shown.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
