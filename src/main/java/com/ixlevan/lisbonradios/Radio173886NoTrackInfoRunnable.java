package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173886NoTrackInfoRunnable implements Runnable {
  final Radio173886 radio;

  Radio173886NoTrackInfoRunnable(final Radio173886 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
