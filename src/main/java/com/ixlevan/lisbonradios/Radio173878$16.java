package com.ixlevan.lisbonradios;

final class Radio173878$16
    implements InfoCallback
{

    final Radio173878 this$0;
    final AudioItem val$item;

    Radio173878$16(Radio173878 radio, AudioItem item)
    {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onInfo(TrackDetails trackinfo)
    {
        this$0.removeDialog(3);
        Radio173878.clearTrackInfo(this$0);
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
        Radio173878.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        // The dialog is prepared only after the fields are refreshed.
        Radio173878.prepareInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
