/*
 * When tag info arrives for one AudioItem, this callback closes dialog 3 and saves playback state.
 * It copies the item's title and description, plus any artist, album and year, into the station's
 * trackInfo fields. It then refreshes the progress display, sets showingTrackInfo and opens dialog
 * 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173878TagInfoCallback
    implements InfoCallback
{

    final Radio173878 station;
    final AudioItem item;

    Radio173878TagInfoCallback(Radio173878 radio, AudioItem item)
    {
        station = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        station.removeDialog(3);
        station.savePlaybackState();
        station.trackInfoTitle = item.title;
        // With no details, artist, album and year are blanked rather than left over from the
        // previous item; the shoutcast field is always cleared.
        if(trackinfo != null)
        {
            station.trackInfoArtist = trackinfo.artist;
            station.trackInfoAlbum = trackinfo.album;
            station.trackInfoYear = trackinfo.year;
        } else
        {
            station.trackInfoArtist = "";
            station.trackInfoAlbum = "";
            station.trackInfoYear = "";
        }
        station.trackInfoShoutcast = "";
        station.trackInfoDescription = item.description;
        station.updateProgressDisplay();
        station.showingTrackInfo = true;
        // The list position is restored only after the now-playing views are updated.
        station.restoreScrollPosition();
        // showDialog(2) comes last, after every trackInfo field and showingTrackInfo have been
        // set.
        station.showDialog(2);
    }
}
