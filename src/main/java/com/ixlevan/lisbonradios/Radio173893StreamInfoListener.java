/*
 * Listener given to a StreamInfoTask for one stream of a Radio173893 activity. A successful result
 * goes to the activity's showTrackInfo, and onError filters failures by reason before recording
 * anything.
 */
package com.ixlevan.lisbonradios;

/**
 * Delivers stream info results for one stream back to the activity.
 */
final class Radio173893StreamInfoListener implements StreamInfoTask.TrackListener
{
	final Radio173893 outer;
	final AudioItem stream;
	
	Radio173893StreamInfoListener(Radio173893 radio, AudioItem item)
	{
		outer = radio;
		stream = item;
	}

	/**
	 * @see com.ixlevan.lisbonradios.StreamInfoTask.TrackListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String description, final int reason)
	{
		// Only reasons -3 and -1 keep the description as lastBadHtml; other reasons are ignored.
		if (reason == -3 || reason == -1)
			outer.lastBadHtml = description;
	}

	/**
	 * @see com.ixlevan.lisbonradios.StreamInfoTask.TrackListener#onTrackInfo(com.ixlevan.lisbonradios.TrackInfo2)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo)
	{
		// The stream captured at construction is passed, so a result always belongs to the item
		// its lookup was started for.
		outer.showTrackInfo(stream, trackInfo);
	}
}
