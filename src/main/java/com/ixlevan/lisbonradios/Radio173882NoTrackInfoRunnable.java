package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class Radio173882NoTrackInfoRunnable
implements Runnable {
    final Radio173882 this$0;

    Radio173882NoTrackInfoRunnable(Radio173882 radio173882) {
        this.this$0 = radio173882;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
