/*
 * Replaces dialog 3 with dialog 2 on a Radio173878 when no track details exist, filling the track
 * info fields from the AudioItem alone.
 */
package com.ixlevan.lisbonradios;

final class Radio173878AssetInfoFailedRunnable
    implements Runnable
{

    final Radio173878 station;
    final AudioItem item;

    Radio173878AssetInfoFailedRunnable(Radio173878 radio, AudioItem item)
    {
        station = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback without track details: only the item's title and description are shown, and
        // here the list position is restored before the fields are filled.
        station.removeDialog(3);
        station.savePlaybackState();
        station.restoreScrollPosition();
        station.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so nothing from a previous track remains.
        station.trackInfoArtist = "";
        station.trackInfoAlbum = "";
        station.trackInfoYear = "";
        station.trackInfoShoutcast = "";
        station.trackInfoDescription = item.description;
        station.updateProgressDisplay();
        // Set before showDialog(2) is called.
        station.showingTrackInfo = true;
        station.showDialog(2);
    }
}
