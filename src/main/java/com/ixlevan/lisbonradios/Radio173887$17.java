package com.ixlevan.lisbonradios;

/**
 * Same fields as Radio173887$16 with no track info, but access$5400 runs before the fields are
 * set.
 */
final class Radio173887$17 implements Runnable
{
    final Radio173887 radio;
    final AudioItem item;

    Radio173887$17(final Radio173887 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio173887.access$5200(this.radio);
        Radio173887.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        final Radio173887 radio173887 = this.radio;
        final String trackInfoArtist = "";
        radio173887.trackInfoArtist = trackInfoArtist;
        radio173887.trackInfoAlbum = trackInfoArtist;
        this.radio.trackInfoYear = trackInfoArtist;
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio173887.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
