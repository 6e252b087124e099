/*
 * Passes StreamInfoTask results for one AudioItem back to its Radio173888 activity. Track info
 * goes to showTrackInfo together with the item captured at construction, and certain error codes
 * store the returned page on the activity.
 */
package com.ixlevan.lisbonradios;

final class Radio173888StreamInfoListener implements StreamInfoTask.TrackListener {
	Radio173888StreamInfoListener(Radio173888 radio173888, AudioItem audioitem) {
		super();
		station = radio173888;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2) {
		(station).showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String lastHtml, int error_code) {
		// Only codes -3 and -1 keep the returned page in lastBadHtml; all other codes are ignored.
		if (error_code == -3 || error_code == -1) {
			station.lastBadHtml = lastHtml;
		}
	}

	final Radio173888 station;
	final AudioItem item;
}
