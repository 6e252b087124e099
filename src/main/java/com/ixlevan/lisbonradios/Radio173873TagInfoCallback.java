/*
 * Shows fetched tag data for one AudioItem on a Radio173873. It clears dialog 3, fills the track
 * info fields, refreshes the playback UI and opens dialog 2. Missing tag data still opens the
 * dialog, with only the item's title and description.
 */
package com.ixlevan.lisbonradios;

final class Radio173873TagInfoCallback implements InfoCallback
{
    final Radio173873 radio;
    final AudioItem item;
    
    Radio173873TagInfoCallback(final Radio173873 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.saveListPosition();
        this.radio.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year are reset to empty strings so values from an
        // earlier track are not shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            // Chained assignment gives artist, album and year the same empty string.
            this.radio.trackInfoYear = (this.radio.trackInfoAlbum = (this.radio.trackInfoArtist = ""));
        }
        this.radio.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the received metadata.
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updatePlaybackUi();
        this.radio.showingTrackInfo = true;
        // The scroll position saved at the start is restored only after the fields are set and
        // showingTrackInfo is raised.
        this.radio.restoreScrollPosition();
        this.radio.showDialog(2);
    }
}
