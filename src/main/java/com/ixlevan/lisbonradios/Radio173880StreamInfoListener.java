/*
 * Track listener for Radio173880. A successful lookup calls showTrackInfo with the stored item and
 * the result. An error with code -1 or -3 stores its HTML in lastBadHtml, replacing any earlier
 * value.
 */
package com.ixlevan.lisbonradios;

	/**
	 * Keeps the AudioItem from creation, so track info is shown for the item the request was made
	 * for.
	 */
	final class Radio173880StreamInfoListener implements StreamInfoTask.TrackListener {
		final Radio173880 outer;
		private final AudioItem item;
		Radio173880StreamInfoListener(Radio173880 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo2) {
			outer.showTrackInfo(item, trackInfo2);
		}
		@Override
		public final void onError(String html, int advice) {
			// keep the HTML for the codes -3 and -1
			if (advice == -3 || advice == -1) {
				// HTML for other advice codes is not stored.
				outer.lastBadHtml = html;
			}
		}
	}
