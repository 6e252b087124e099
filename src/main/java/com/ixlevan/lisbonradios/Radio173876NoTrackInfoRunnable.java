/*
 * Failure runnable for a Radio173876 with no track info. Because it builds a toast, it has to run
 * on a Looper thread such as the UI thread.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173876NoTrackInfoRunnable implements Runnable {
    final Radio173876 radio;


    Radio173876NoTrackInfoRunnable(Radio173876 outer) {
        radio = outer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before reporting that track info was unavailable.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
