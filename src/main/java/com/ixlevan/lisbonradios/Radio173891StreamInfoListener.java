/*
 * Forwards StreamInfoTask results for one AudioItem to its Radio173891 activity. Info goes to
 * showTrackInfo with the captured item, and errors with certain codes store the HTML in
 * lastBadHtml.
 */
package com.ixlevan.lisbonradios;

final class Radio173891StreamInfoListener implements StreamInfoTask.TrackListener {
	final Radio173891 owner;
	final AudioItem item;

	Radio173891StreamInfoListener(Radio173891 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int alsoTry) {
		// Only codes -3 and -1 keep the html; any other code leaves lastBadHtml as it was.
		if(alsoTry == -3 || alsoTry == -1) {
			owner.lastBadHtml = html;
		}
	}
}
