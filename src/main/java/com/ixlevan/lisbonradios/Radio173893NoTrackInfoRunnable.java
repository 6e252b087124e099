/*
 * Closes dialog 3 on its Radio173893 activity, then shows a long toast saying that track info
 * could not be obtained.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173893NoTrackInfoRunnable implements Runnable
{
	final Radio173893 outer;

	Radio173893NoTrackInfoRunnable(Radio173893 radio)
	{
		outer = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the failure toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
