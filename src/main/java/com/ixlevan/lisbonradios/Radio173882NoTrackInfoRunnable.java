/*
 * Replaces dialog 3 on Radio173882 with a long toast saying track info could not be fetched. No
 * fields change.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173882NoTrackInfoRunnable
implements Runnable {
    final Radio173882 station;

    Radio173882NoTrackInfoRunnable(Radio173882 radio173882) {
        this.station = radio173882;
    }

    @Override
    public final void run() {
        this.station.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(this.station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
