/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603791ErrorTask implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio603791ErrorTask(final Audio603791 owner) {
		this.owner = owner;
	}

	private final Audio603791 owner;
}
