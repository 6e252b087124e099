package com.ixlevan.lisbonradios;

final class Radio173882TagInfoCallback
implements InfoCallback {
    final Radio173882 this$0;
    final AudioItem val$audioItem;

    Radio173882TagInfoCallback(Radio173882 radio173882, AudioItem audioItem) {
        this.this$0 = radio173882;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.saveListPosition();
        Radio173882 radio173882 = this.this$0;
        radio173882.trackInfoTitle = this.val$audioItem.title;
        // A null trackInfo still shows the dialog. Artist, album and year are blank, and the title
        // and description come from the audio item.
        if (trackInfo != null) {
            radio173882 = this.this$0;
            radio173882.trackInfoArtist = trackInfo.artist;
            radio173882 = this.this$0;
            radio173882.trackInfoAlbum = trackInfo.album;
            radio173882 = this.this$0;
            radio173882.trackInfoYear = trackInfo.year;
        } else {
            radio173882 = this.this$0;
            radio173882.trackInfoArtist = "";
            radio173882 = this.this$0;
            radio173882.trackInfoAlbum = "";
            radio173882 = this.this$0;
            radio173882.trackInfoYear = "";
        }
        radio173882 = this.this$0;
        // The shoutcast field is always cleared on this path.
        radio173882.trackInfoShoutcast = "";
        radio173882 = this.this$0;
        radio173882.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updatePlaybackUi();
        radio173882 = this.this$0;
        radio173882.showingTrackInfo = true;
        this.this$0.restoreListPosition();
        this.this$0.showDialog(2);
    }
}
