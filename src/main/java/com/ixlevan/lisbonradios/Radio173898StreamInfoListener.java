/*
 * Passes a StreamInfoTask's result for one item to the Radio173898 screen.
 */
package com.ixlevan.lisbonradios;

final class Radio173898StreamInfoListener implements StreamInfoTask.TrackListener {
	final Radio173898 radio;
	final AudioItem item;

	Radio173898StreamInfoListener(Radio173898 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Only -3 and -1, the codes for an address that will never have a status page, keep the
	 * reported address; -2 is dropped.
	 */
	@Override
		public final void onError(String html, int code) {
			if (code == -3
					|| code == -1) {
				radio.lastRejectedHtml = html;
			}
		}

	@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			radio.showTrackInfo(item, trackInfo);
		}

}
