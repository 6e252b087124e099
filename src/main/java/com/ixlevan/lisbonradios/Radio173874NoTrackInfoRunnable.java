/*
 * Failure path for a Radio173874 track info request. Toast.makeText needs a Looper, so this must
 * run on a thread that has one, such as the UI thread.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173874NoTrackInfoRunnable implements Runnable {
	final Radio173874 activity;
		
	Radio173874NoTrackInfoRunnable(Radio173874 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, then a long toast reports that track info could not be
		// fetched.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
