package com.ixlevan.lisbonradios;

final class Radio173878TagInfoCallback
    implements InfoCallback
{

    final Radio173878 this$0;
    final AudioItem val$item;

    Radio173878TagInfoCallback(Radio173878 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.savePlaybackState();
        this$0.trackInfoTitle = val$item.title;
        // With no details, artist, album and year are blanked rather than left over from the
        // previous item; the shoutcast field is always cleared.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateProgressDisplay();
        this$0.showingTrackInfo = true;
        // The list position is restored only after the now-playing views are updated.
        this$0.restoreScrollPosition();
        this$0.showDialog(2);
    }
}
