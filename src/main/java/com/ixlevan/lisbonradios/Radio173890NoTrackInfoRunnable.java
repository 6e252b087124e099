/*
 * Closes dialog 3 on its Radio173890 activity and shows a long toast saying that the track info
 * could not be obtained.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173890NoTrackInfoRunnable implements Runnable {
	  final Radio173890 station;

	  Radio173890NoTrackInfoRunnable(Radio173890 radio) {
		  station = radio;
	  }

	@Override
	public final void run()
	{
	  station.removeDialog(3);
	  // Dialog 3 is removed first.
	  Toast.makeText(station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
