package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173890NoTrackInfoRunnable implements Runnable {
	  final Radio173890 this$0;

	  Radio173890NoTrackInfoRunnable(Radio173890 radio) {
		  this$0 = radio;
	  }

	@Override
	public final void run()
	{
	  this$0.removeDialog(3);
	  // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
	  Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
