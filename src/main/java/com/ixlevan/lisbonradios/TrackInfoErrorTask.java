package com.ixlevan.lisbonradios;

import android.widget.Toast;

/**
 * Tells the user that the track information could not be retrieved; serves Radio173895 and
 * Radio173899.
 */
final class TrackInfoErrorTask implements Runnable {
	final AndromoActivity owner;
	
	/**
	 * Instantiates a new {@link TrackInfoErrorTask}.
	 * 
	 * @param owner The parent station, {@link Radio173895} or {@link Radio173899}.
	 */
	TrackInfoErrorTask(AndromoActivity owner) {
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
