/*
 * Closes dialog 3 on its Radio173892 activity, then shows a long toast saying that track info
 * could not be obtained.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173892NoTrackInfoRunnable
   implements Runnable
{

   final Radio173892 station;

   Radio173892NoTrackInfoRunnable(Radio173892 radio)
   {
      station = radio;
   }

   @Override
   public final void run()
   {
      station.removeDialog(3);
      Toast.makeText(station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
