package com.ixlevan.lisbonradios;

import android.widget.Toast;

/**
 * Dismisses the pending info dialog and tells the user the track info was unavailable.
 */
final class TrackInfoErrorRunnable implements Runnable {
  final Radio173896 radio;

  TrackInfoErrorRunnable(Radio173896 r) {
    radio = r;
  }

  @Override
  public final void run() {
    radio.removeDialog(R.id.dialog_get_frequency_info);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
