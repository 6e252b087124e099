/*
 * Closes dialog 3 on its Radio173894 activity and shows a long toast saying that track info could
 * not be obtained.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173894NoTrackInfoRunnable implements Runnable {
   final Radio173894 station;

   Radio173894NoTrackInfoRunnable(Radio173894 radio) {
      this.station = radio;
   }

   @Override
   public final void run() {
      this.station.removeDialog(3);
      // Dialog 3 is removed first.
      Toast toast = Toast.makeText(this.station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }
}
