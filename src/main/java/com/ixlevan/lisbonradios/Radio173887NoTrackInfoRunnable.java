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
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
