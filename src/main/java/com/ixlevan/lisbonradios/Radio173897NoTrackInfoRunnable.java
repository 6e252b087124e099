/*
 * Ends a failed track-info request on the Radio173897 screen, which it holds and also uses as the
 * toast's context.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

	final class Radio173897NoTrackInfoRunnable implements Runnable
	{
		final Radio173897 station;

		Radio173897NoTrackInfoRunnable(Radio173897 radio)
		{
			station = radio;
		}

		@Override
		public final void run()
		{
			station.removeDialog(3);
			// Dialog 3 is removed before the message appears.
			Toast.makeText(station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
