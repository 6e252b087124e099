package com.ixlevan.lisbonradios;

	final class Radio173897$17
		implements Runnable
	{

		final Radio173897 this$0;
		final AudioItem item;

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			Radio173897.access$5200(this$0);
			Radio173897.access$5400(this$0);
			this$0.trackInfoTitle = item.title;
			// No lookup result exists here, so every looked-up field is cleared. Only the item's
			// title and description remain.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			Radio173897.access$5000(this$0);
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}

		Radio173897$17(Radio173897 radio, AudioItem audioitem)
		{
			this$0 = radio;
			item = audioitem;
		}
	}
