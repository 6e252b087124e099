package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173889NoTrackInfoRunnable
implements Runnable
{
  
  final Radio173889 station;
  
  Radio173889NoTrackInfoRunnable(Radio173889 radio)
  {
    this.station = radio;
  }
  
  @Override
  public final void run()
  {
    this.station.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.station, R.string.unable_to_get_track_info, 1).show();
  }
}
