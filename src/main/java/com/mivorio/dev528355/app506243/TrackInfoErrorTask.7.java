package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/**
 * Task for showing an error for failing to load track info
 * 
 *
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio603790 activity;

	/**
	 * Constructor
	 * @param activity
	 */
	TrackInfoErrorTask(Audio603790 activity) {
		this.activity = activity;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, as the other track-info tasks do before they show
		// a result.
		activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
