package com.ixlevan.lisbonradios;

import android.widget.Toast;

/**
 * Runnable that informs the user that the track info could not be fetched.
 * 
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	/** The activity that requested the track info. */
	final Radio173883 activity;

	public UnableToGetTrackInfoRunnable(Radio173883 activity) {
		this.activity = activity;
	}

	/** Closes the dialog and shows a toast. */
	@Override
	public final void run() {
		// Meant to run on the UI thread, which the dialog and Toast calls need.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
