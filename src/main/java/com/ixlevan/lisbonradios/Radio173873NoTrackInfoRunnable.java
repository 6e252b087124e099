/*
 * Tells the user, by a long toast on a Radio173873, that track info could not be fetched. Toast
 * needs a Looper, so this must run on a thread that has one, such as the UI thread.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173873NoTrackInfoRunnable implements Runnable
{
    final Radio173873 radio;
    
    Radio173873NoTrackInfoRunnable(final Radio173873 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is closed before the message appears.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
