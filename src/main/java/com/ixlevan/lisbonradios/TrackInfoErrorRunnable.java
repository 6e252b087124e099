package com.ixlevan.lisbonradios;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio173872 owner;

    TrackInfoErrorRunnable(Radio173872 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // On failure only a toast appears, and dialog 2 is not opened.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
