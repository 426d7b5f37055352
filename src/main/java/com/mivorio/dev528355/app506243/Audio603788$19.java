package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/**
 * Shows a message when track info could not be retrieved
 */
final class Audio603788$19 implements Runnable {
	final Audio603788 audio;

	Audio603788$19(Audio603788 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay on screen.
		audio.removeDialog(3);

		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
