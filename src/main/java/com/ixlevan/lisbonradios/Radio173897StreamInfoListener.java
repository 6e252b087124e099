/*
 * Carries one AudioItem with a StreamInfoTask, so that the status the task fetches reaches the
 * Radio173897 screen's showTrackInfo for that item.
 */
package com.ixlevan.lisbonradios;

	final class Radio173897StreamInfoListener implements StreamInfoTask.TrackListener
	{
		final Radio173897 station;
		final AudioItem item;

		Radio173897StreamInfoListener(Radio173897 radio, AudioItem audioitem)
		{
			station = radio;
			item = audioitem;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 trackinfo)
		{
			// The track info is forwarded to the owning activity together with the item it was
			// requested for.
			station.showTrackInfo(item, trackinfo);
		}

		/**
		 * StreamInfoTask calls this before onTrackInfo, so on failure lastBadHtml is already set
		 * when showTrackInfo receives the empty status.
		 */
		@Override
		public final void onError(String s, int i)
		{
			// Only codes -3 and -1 keep the error text. Other codes leave lastBadHtml unchanged.
			if(i == -3 || i == -1)
				station.lastBadHtml = s;
		}
	}
