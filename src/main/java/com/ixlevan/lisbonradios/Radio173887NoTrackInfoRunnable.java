/*
 * Closes dialog 3 on Radio173887 and shows a long toast saying track info could not be fetched. No
 * fields change.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173887NoTrackInfoRunnable implements Runnable
{
    final Radio173887 radio;

    Radio173887NoTrackInfoRunnable(final Radio173887 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
