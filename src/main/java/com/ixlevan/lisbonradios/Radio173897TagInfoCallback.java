package com.ixlevan.lisbonradios;

	final class Radio173897TagInfoCallback implements InfoCallback
	{
		final Radio173897 this$0;
		final AudioItem item;

		Radio173897TagInfoCallback(Radio173897 radio, AudioItem audioitem)
		{
			this$0 = radio;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			this$0.removeDialog(3);
			this$0.saveListState();
			// The title and description always come from the item, whether or not track info
			// arrived.
			this$0.trackInfoTitle = item.title;
			// Without track info the fields are set to empty strings, so values from an earlier
			// track never show.
			if(trackinfo != null)
			{
				this$0.trackInfoArtist = trackinfo.artist;
				this$0.trackInfoAlbum = trackinfo.album;
				this$0.trackInfoYear = trackinfo.year;
			} else
			{
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			// This path never fills the shoutcast field.
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			this$0.updateNowPlayingUi();
			this$0.showingTrackInfo = true;
			this$0.restoreListScroll();
			this$0.showDialog(2);
		}
	}
