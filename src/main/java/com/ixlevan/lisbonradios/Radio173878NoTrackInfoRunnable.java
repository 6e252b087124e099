/*
 * Closes dialog 3 on the Radio173878 station and shows a long toast saying track info could not be
 * fetched. No track info field changes.
 */
package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173878NoTrackInfoRunnable
    implements Runnable
{

    final Radio173878 station;

    Radio173878NoTrackInfoRunnable(Radio173878 radio)
    {
        station = radio;
    }

    @Override
    public final void run()
    {
        station.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(station, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
