/*
 * Forwards stream track results for one captured AudioItem to its Radio173871. On error, it keeps
 * the failing text only for certain codes.
 */
package com.ixlevan.lisbonradios;

final class Radio173871StreamInfoListener implements StreamInfoTask.TrackListener {
	
	final Radio173871 easeTtsPlayer;
	final AudioItem item;
	
	Radio173871StreamInfoListener(Radio173871 tts, AudioItem item) {
		easeTtsPlayer = tts;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		// The item comes from construction, not from the result.
		easeTtsPlayer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String s, int i) {
		// Only failure codes -3 and -1 keep the text as lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1) {
			easeTtsPlayer.lastBadHtml = s;
		}
	}
}
