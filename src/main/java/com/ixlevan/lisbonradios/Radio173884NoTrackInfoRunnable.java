/*
 * Reports a failed lookup on Radio173884 as a long toast. The trackInfo fields and
 * showingTrackInfo keep their values.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports on screen that track info couldn't be fetched.
 */
final class Radio173884NoTrackInfoRunnable implements Runnable {

  Radio173884NoTrackInfoRunnable(final Radio173884 r) {
    this.outer = r;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Radio173884 outer;
}
