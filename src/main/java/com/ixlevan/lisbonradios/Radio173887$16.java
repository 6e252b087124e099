package com.ixlevan.lisbonradios;

/**
 * Fills the radio's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Radio173887$16 implements InfoCallback
{
    final Radio173887 radio;
    final AudioItem item;

    Radio173887$16(final Radio173887 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onInfoReceived(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio173887.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            final Radio173887 radio173887 = this.radio;
            final String trackInfoArtist = "";
            radio173887.trackInfoArtist = trackInfoArtist;
            radio173887.trackInfoAlbum = trackInfoArtist;
            this.radio.trackInfoYear = trackInfoArtist;
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio173887.access$5000(this.radio);
        // Set before showDialog, which comes last.
        this.radio.showingTrackInfo = true;
        Radio173887.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
