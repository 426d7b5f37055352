package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/**
 * Displays error upon handler invocation
 */
final class TrackErrorRunnable implements Runnable {

	private final Audio603787 owner;

	TrackErrorRunnable(Audio603787 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// dialog 3 is the loading dialog
		owner.removeDialog(3);
		// On this path the loading dialog closes and no track info dialog opens; only the toast
		// reports the failure.
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
