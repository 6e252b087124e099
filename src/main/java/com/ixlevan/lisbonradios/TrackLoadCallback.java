package com.ixlevan.lisbonradios;

import com.ixlevan.lisbonradios.StreamInfoTask.TrackListener;

/**
 * Listener for the results of a track information lookup.
 */
final class TrackLoadCallback implements TrackListener {
	final Radio173895 owner;
	final AudioItem item;

	/**
	 * Instantiates a new {@link TrackLoadCallback}.
	 * 
	 * @param owner The parent {@link Radio173895}.
	 * @param item The track information object.
	 */
	TrackLoadCallback(Radio173895 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * The parsed track information handler.
	 * @param trackInfo The track information object.
	 */
	@Override
	final public void onTrackInfo(TrackInfo2 trackInfo) {
		// Results are dropped while activityPaused is set, which
		// onRetainCustomNonConfigurationInstance does during a configuration change.
		if (this.owner.activityPaused) {
			return;
		}
		// Shows the item this callback was created for together with the fetched information.
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	/**
	 * The track information error handler.
	 * @param trackInfoHtml The track information text formatted as HTML.
	 * @param errorLevel The level reported with it.
	 */
	@Override
	final public void onError(String trackInfoHtml, int errorLevel) {
		// Only error levels -3 and -1 keep the HTML. Other levels are ignored and the previous
		// lastBadHtml stays.
		if (errorLevel == -3 || errorLevel == -1) {
			this.owner.lastBadHtml = trackInfoHtml;
		}
	}
}
