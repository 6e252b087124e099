/*
 * Closes dialog 3 on its Radio173891 activity, then shows a long toast saying track info could not
 * be obtained.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173891NoTrackInfoRunnable implements Runnable {
	final Radio173891 owner;

	Radio173891NoTrackInfoRunnable(Radio173891 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
