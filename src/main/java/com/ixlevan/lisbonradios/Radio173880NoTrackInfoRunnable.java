/*
 * Reports a failed track info lookup on Radio173880 as a long toast after closing dialog 3.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

	/**
	 * Removes dialog 3 and shows a toast, leaving all track info fields unchanged.
	 */
	final class Radio173880NoTrackInfoRunnable implements Runnable {
		final Radio173880 outer;
		Radio173880NoTrackInfoRunnable(Radio173880 outer) {
			this.outer = outer;
		}
		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
