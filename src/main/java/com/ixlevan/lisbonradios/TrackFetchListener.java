package com.ixlevan.lisbonradios;

/**
 * Receives the result of a track info request for an {@link AudioItem}.
 * 
 */
final class TrackFetchListener implements StreamInfoTask.TrackListener {
	/** The activity that requested the track info. */
	final Radio173883 activity;
	/** The {@link AudioItem}. */
	final AudioItem item;

	TrackFetchListener(Radio173883 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/** Shows the received track info. */
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	/** Keeps the returned page for the failure codes -3 and -1. */
	@Override
	public final void onError(String html, int failureCode) {
		// Only failure codes -3 and -1 keep the returned page; other failures leave lastHtml
		// unchanged.
		if (failureCode == -3 || failureCode == -1) {
			activity.lastHtml = html;
		}
	}
}
