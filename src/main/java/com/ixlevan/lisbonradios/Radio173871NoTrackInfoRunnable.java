/*
 * Closes dialog 3 on a Radio173871 and reports, in a long toast, that track info could not be
 * fetched.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173871NoTrackInfoRunnable implements Runnable {
	final Radio173871 easeTtsPlayer;
	
	Radio173871NoTrackInfoRunnable(Radio173871 tts) {
		easeTtsPlayer = tts;
	}
	
	@Override
	public final void run() {
		easeTtsPlayer.removeDialog(3);
		// Toast.makeText needs a Looper thread, such as the UI thread.
		Toast.makeText(easeTtsPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
