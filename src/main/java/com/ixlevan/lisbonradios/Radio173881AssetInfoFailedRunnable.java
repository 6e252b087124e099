package com.ixlevan.lisbonradios;

final class Radio173881AssetInfoFailedRunnable implements Runnable {
    final AudioItem item;
    final Radio173881 this$0;

    Radio173881AssetInfoFailedRunnable(Radio173881 radio173881, AudioItem audioitem) {
        this$0 = radio173881;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.saveListPosition();
        this$0.restoreListPosition();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updatePlaybackUi();
        // Marked ready before the dialog is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
