/*
 * Closes dialog 3 on Radio173885 and shows a long toast saying track info could not be fetched. No
 * fields change.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173885NoTrackInfoRunnable implements Runnable {
    final Radio173885 radio;

    Radio173885NoTrackInfoRunnable(Radio173885 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the failure toast is shown.
        radio.removeDialog(3);
        Toast.makeText(radio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
