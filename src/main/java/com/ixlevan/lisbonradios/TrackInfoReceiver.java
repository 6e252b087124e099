/*
 * Each constructor sets exactly one of owner and activity, and onTrackInfo picks its path by
 * testing activity. In both paths the title and description always come from the item, the
 * shoutcast field is always cleared, and a null trackInfo blanks artist, album and year before
 * dialog 3 is swapped for dialog 2.
 */
package com.ixlevan.lisbonradios;

/**
 * Receives the track info of an {@link AudioItem} and shows it in a dialog, for Radio173872 or
 * for Radio173883.
 */
final class TrackInfoReceiver implements InfoCallback {
    /**
     * Null when built for an activity.
     */
    final Radio173872 owner;
    /** The activity that requested the track info. */
    final Radio173883 activity;
    /** The {@link AudioItem}. */
    final AudioItem item;

    TrackInfoReceiver(Radio173872 owner, AudioItem item) {
        this.owner = owner;
        this.activity = null;
        this.item = item;
    }

    TrackInfoReceiver(Radio173883 activity, AudioItem item) {
        this.owner = null;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // A non-null activity means the second constructor was used and owner is null, so the
        // owner path below must not run.
        if (activity != null) {
            showForActivity(trackInfo);
            return;
        }
        owner.removeDialog(3);

        owner.saveListState();

        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateProgressUi();

        owner.showingTrackInfo = true;

        // Here the scroll position is restored only after the UI update and the flag, just before
        // the dialog; the activity path saves and restores it around the field updates instead.
        owner.restoreScrollPosition();

        owner.showDialog(2);
    }

    /**
     * Shows the track info dialog, with empty fields if <code>trackInfo</code> is <code>null</code>.
     */
    private void showForActivity(TrackInfo trackInfo) {

        activity.removeDialog(3);
        activity.saveScrollPosition();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.restoreScrollPosition();
        activity.showingTrackInfo = true;
        activity.updatePlaybackUi();
        activity.showDialog(2);
    }
}
