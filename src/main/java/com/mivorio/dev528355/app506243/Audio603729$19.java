/*
 * Removes dialog 3 on the owning activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603729$19 implements Runnable {
	final Audio603729 owner;

	Audio603729$19(final Audio603729 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
