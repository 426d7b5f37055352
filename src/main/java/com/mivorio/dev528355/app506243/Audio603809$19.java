/*
 * Removes one of the owner's dialogs and then shows a long toast saying the track information
 * could not be obtained.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603809$19 implements Runnable {
	final Audio603809 owner;

	Audio603809$19(Audio603809 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
