package com.ixlevan.lisbonradios;

	final class Radio173897AssetInfoFailedRunnable
		implements Runnable
	{

		final Radio173897 this$0;
		final AudioItem item;

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			this$0.saveListState();
			this$0.restoreListScroll();
			this$0.trackInfoTitle = item.title;
			// No lookup result exists here, so every looked-up field is cleared. Only the item's
			// title and description remain.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			this$0.updateNowPlayingUi();
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}

		Radio173897AssetInfoFailedRunnable(Radio173897 radio, AudioItem audioitem)
		{
			this$0 = radio;
			item = audioitem;
		}
	}
