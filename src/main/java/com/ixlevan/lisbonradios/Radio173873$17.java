package com.ixlevan.lisbonradios;

final class Radio173873$17 implements Runnable
{
    final Radio173873 radio;
    final AudioItem var$item;
    
    Radio173873$17(final Radio173873 radio, final AudioItem item) {
        this.radio = radio;
        this.var$item = item;
    }
    
    @Override
    public final void run() {
        // Shows dialog 2 with only the item's own title and description. Artist, album and year
        // are cleared so nothing from an earlier track appears.
        this.radio.removeDialog(3);
        Radio173873.access$5200(this.radio);
        Radio173873.access$5400(this.radio);
        this.radio.trackInfoTitle = this.var$item.title;
        this.radio.trackInfoYear = (this.radio.trackInfoAlbum = (this.radio.trackInfoArtist = ""));
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.var$item.description;
        Radio173873.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
