package com.ixlevan.lisbonradios;

import android.widget.Toast;

/**
 * Dismisses the pending info dialog and tells the user the track info was unavailable; serves
 * Radio173872 and Radio173896.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final AndromoActivity owner;

    TrackInfoErrorRunnable(AndromoActivity owner) {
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
