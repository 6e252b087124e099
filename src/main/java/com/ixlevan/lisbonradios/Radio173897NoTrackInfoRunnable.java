package com.ixlevan.lisbonradios;

import android.widget.Toast;

	final class Radio173897NoTrackInfoRunnable implements Runnable
	{
		final Radio173897 this$0;

		Radio173897NoTrackInfoRunnable(Radio173897 radio)
		{
			this$0 = radio;
		}

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			// The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
