/*
 * Shows the track-info dialog for an item using only its title and description, with the artist,
 * album, year and shoutcast fields cleared.
 */
package com.ixlevan.lisbonradios;

final class EmptyTrackInfoRunnable implements Runnable {
    final Radio173872 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Radio173872 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.saveListState();

        owner.restoreScrollPosition();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateProgressUi();

        // Set after the UI update and just before showDialog(2), once every field holds its new
        // value.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
