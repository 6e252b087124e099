/*
 * Closes dialog 3 on a Radio173877 and reports, by long toast, that track info could not be
 * fetched.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173877NoTrackInfoRunnable implements Runnable {
	final Radio173877 station;

	Radio173877NoTrackInfoRunnable(Radio173877 radio173877) {
		this.station = radio173877;
	}

	@Override
	public final void run() {
		this.station.removeDialog(3);
		Toast.makeText(this.station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
