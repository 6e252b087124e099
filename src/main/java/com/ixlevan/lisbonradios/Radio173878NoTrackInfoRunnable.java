package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173878NoTrackInfoRunnable
    implements Runnable
{

    final Radio173878 this$0;

    Radio173878NoTrackInfoRunnable(Radio173878 radio)
    {
        this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
