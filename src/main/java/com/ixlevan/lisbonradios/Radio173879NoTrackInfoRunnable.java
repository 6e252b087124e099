/*
 * Closes dialog 3 on Radio173879 and reports the failure in a long toast. The trackInfo fields and
 * showingTrackInfo keep their values.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173879NoTrackInfoRunnable implements Runnable {
    private final Radio173879 radio;

    Radio173879NoTrackInfoRunnable(Radio173879 radio173879) {
        this.radio = radio173879;
    }

    /**
     * Closes dialog 3 and tells the user that track info could not be fetched.
     */
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
