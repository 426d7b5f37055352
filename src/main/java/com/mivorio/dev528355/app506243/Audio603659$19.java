/*
 * Removes dialog 3 and shows a long toast saying the track info is unavailable.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603659$19 implements Runnable {
	final Audio603659 owner;

	Audio603659$19(final Audio603659 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		// No track info dialog is shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
