/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603646$19 implements Runnable {
	final Audio603646 audio;

	Audio603646$19(Audio603646 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
