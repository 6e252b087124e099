/*
 * Fills the track info fields of a Radio173876 from one AudioItem and an optional tag result and
 * refreshes the playback UI. It then removes dialog 3 and opens dialog 2.
 */
package com.ixlevan.lisbonradios;

final class Radio173876TagInfoCallback implements InfoCallback {
    final Radio173876 radio;
    final AudioItem item;


    Radio173876TagInfoCallback(Radio173876 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        // Saved before the fields change and restored only after showingTrackInfo is set, just
        // before dialog 2 opens.
        radio.saveListState();
        radio.trackInfoTitle = item.title;
        // A null result clears artist, album and year so values from an earlier track do not
        // linger.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared in this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updatePlaybackUi();
        // Raised before showDialog(2), so anything showDialog reads sees true.
        radio.showingTrackInfo = true;
        radio.restoreListScroll();
        radio.showDialog(2);
    }
}
