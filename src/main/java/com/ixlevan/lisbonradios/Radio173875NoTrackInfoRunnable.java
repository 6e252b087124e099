/*
 * Removes dialog 3 from a Radio173875, then shows a long toast saying track info is unavailable;
 * it must run on a Looper thread.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173875NoTrackInfoRunnable
  implements Runnable
{
  final Radio173875 radio;

  Radio173875NoTrackInfoRunnable(Radio173875 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
