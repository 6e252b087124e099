package com.ixlevan.lisbonradios;

import android.widget.Toast;

/**
 * Tells the user that the track information could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {
	final Radio173895 owner;
	
	/**
	 * Instantiates a new {@link TrackInfoErrorTask}.
	 * 
	 * @param owner The parent {@link Radio173895}.
	 */
	TrackInfoErrorTask(Radio173895 owner) {
		this.owner = owner;
	}

	/**
	 * Removes the progress dialog and shows an error message.
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The owner serves as the Context for the long toast.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
