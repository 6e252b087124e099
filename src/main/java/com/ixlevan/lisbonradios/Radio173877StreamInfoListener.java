/*
 * Sends stream track results to a Radio173877's showTrackInfo, paired with the AudioItem captured
 * at construction. It stores failing text in lastBadHtml for two codes only.
 */
package com.ixlevan.lisbonradios;

/**
 * Listener bound to one AudioItem for stream track info.
 */
final class Radio173877StreamInfoListener implements StreamInfoTask.TrackListener {
	final Radio173877 station;
	final AudioItem item;

	Radio173877StreamInfoListener(Radio173877 radio173877, AudioItem audioItem) {
		this.station = radio173877;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		// The result is passed through unchanged.
		this.station.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String errorText, int severity) {
		// Only severities -3 and -1 keep the text in lastBadHtml; other errors are ignored.
		if (severity == -3 || severity == -1) {
			this.station.lastBadHtml = errorText;
		}
	}
}
