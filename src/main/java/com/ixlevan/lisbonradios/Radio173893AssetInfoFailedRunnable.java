/*
 * Runs when an item's info cannot be read. On the Radio173893 activity it closes dialog 3, saves
 * the playlist state and opens dialog 2 with only the item's title and description.
 */
package com.ixlevan.lisbonradios;

/**
 * Fallback with no track info: fields are set as in the null-trackInfo path of Radio173893TagInfoCallback.
 */
final class Radio173893AssetInfoFailedRunnable implements Runnable
{
	final Radio173893 outer;
	final AudioItem stream;

	Radio173893AssetInfoFailedRunnable(Radio173893 radio, AudioItem item)
	{
		outer = radio;
		stream = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.savePlaylistState();
		outer.restoreScrollPosition();
		// Unlike Radio173893TagInfoCallback, restoreScrollPosition runs here before the fields are set.
		outer.trackTitle = stream.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = stream.description;
		outer.updatePlaybackUi();
		// Set before showDialog(2), so the flag is true by the time the dialog opens.
		outer.showingTrackInfo = true;
		outer.showDialog(2);				
	}
}
