/*
 * Closes dialog 3 on Radio173881 and shows a long failure toast, leaving every trackInfo field and
 * showingTrackInfo untouched.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173881NoTrackInfoRunnable implements Runnable {
    final Radio173881 station;

    Radio173881NoTrackInfoRunnable(Radio173881 radio173881) {
        station = radio173881;
    }

    @Override
    public final void run() {
        station.removeDialog(3);
        // The dialog is removed first.
        Toast.makeText(station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
