/*
 * Closes dialog 3 on its Radio173889 activity and shows a long toast saying that track info could
 * not be obtained.
 */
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
    Toast.makeText(this.station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
