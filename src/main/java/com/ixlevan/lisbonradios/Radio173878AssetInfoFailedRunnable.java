package com.ixlevan.lisbonradios;

final class Radio173878AssetInfoFailedRunnable
    implements Runnable
{

    final Radio173878 this$0;
    final AudioItem val$item;

    Radio173878AssetInfoFailedRunnable(Radio173878 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        // Fallback without track details: only the item's title and description are shown, and
        // here the list position is restored before the fields are filled.
        this$0.removeDialog(3);
        this$0.savePlaybackState();
        this$0.restoreScrollPosition();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateProgressDisplay();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
