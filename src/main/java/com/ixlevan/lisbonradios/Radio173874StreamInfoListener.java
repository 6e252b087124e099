/*
 * Passes stream track results for one AudioItem to a Radio173874.
 */
package com.ixlevan.lisbonradios;

final class Radio173874StreamInfoListener implements StreamInfoTask.TrackListener {
	final Radio173874 activity;
	final AudioItem item;
		
	Radio173874StreamInfoListener(Radio173874 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 store the returned text in lastBadHtml; every other code has no
		// effect.
		if(error == -3
				|| error == -1) {
			activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 track) {
		// Track info is passed on together with the item captured when this listener was created.
		activity.showTrackInfo(item, track);
	}
	
}
