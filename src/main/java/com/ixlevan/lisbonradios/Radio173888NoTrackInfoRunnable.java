/*
 * Closes dialog 3 on its Radio173888 activity, then shows a long toast saying that track info
 * could not be obtained.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173888NoTrackInfoRunnable implements Runnable {
	Radio173888NoTrackInfoRunnable(Radio173888 radio173888) {
		super();
		this.station = radio173888;
	}

	@Override
	public final void run() {
		station.removeDialog(3);
		Toast.makeText(station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio173888 station;
}
