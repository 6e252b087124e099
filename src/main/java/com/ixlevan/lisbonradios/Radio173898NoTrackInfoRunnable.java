/*
 * Holds the Radio173898 screen and, when run, tells the user the track info could not be fetched;
 * it changes no track-info field.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173898NoTrackInfoRunnable implements Runnable {
	final Radio173898 radio;

	Radio173898NoTrackInfoRunnable(Radio173898 radio) {
		this.radio = radio;
	}

	@Override
		public final void run() {
			// Dialog 3 is closed and the failure is shown as a long toast.
			radio.removeDialog(3);
			Toast.makeText(radio,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}

}
