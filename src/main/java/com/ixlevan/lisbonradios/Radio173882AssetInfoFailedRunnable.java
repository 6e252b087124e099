package com.ixlevan.lisbonradios;

final class Radio173882AssetInfoFailedRunnable implements Runnable
{ final Radio173882 this$0; final AudioItem val$audioItem;

    Radio173882AssetInfoFailedRunnable( final Radio173882 radio, final AudioItem audioItem ) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.saveListPosition();
        this.this$0.restoreListPosition();
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.updatePlaybackUi();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
