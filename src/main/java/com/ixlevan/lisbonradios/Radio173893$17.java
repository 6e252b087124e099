package com.ixlevan.lisbonradios;

/**
 * Fallback with no track info: fields are set as in the null-trackInfo path of Radio173893$16.
 */
final class Radio173893$17 implements Runnable
{
	final Radio173893 outer;
	final AudioItem val$stream;

	Radio173893$17(Radio173893 radio, AudioItem item)
	{
		outer = radio;
		val$stream = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Radio173893.access$5200(outer);
		Radio173893.access$5400(outer);
		// Unlike Radio173893$16, access$5400 runs here before the fields are set.
		outer.trackTitle = val$stream.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = val$stream.description;
		Radio173893.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);				
	}
}
