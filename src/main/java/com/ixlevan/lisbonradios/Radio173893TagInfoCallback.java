/*
 * Tag lookup callback for one stream item on a Radio173893 activity. It saves the playlist state,
 * fills the activity's track fields from the item and the lookup, refreshes the playback UI and
 * restores the scroll position before dialog 2 opens.
 */
package com.ixlevan.lisbonradios;

final class Radio173893TagInfoCallback implements InfoCallback
{
	final Radio173893 outer;
	final AudioItem stream;

	Radio173893TagInfoCallback(Radio173893 radio, AudioItem item)
	{
		outer = radio;
		stream = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the fields are set and dialog 2 is shown.
		outer.removeDialog(3);
		outer.savePlaylistState();
		outer.trackTitle = stream.title;
		// A null trackInfo clears artist, album and year so no values from an earlier track
		// remain.
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// The shoutcast field is blanked for every tag result.
		outer.trackShoutcast = "";
		outer.trackDescription = stream.description;
		outer.updatePlaybackUi();
		outer.showingTrackInfo = true;
		outer.restoreScrollPosition();
		outer.showDialog(2);
	}
}
