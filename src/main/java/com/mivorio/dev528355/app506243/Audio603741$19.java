/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/**
 * Class com.mivorio.dev528355.app506243.Audio603741$19
 */
final class Audio603741$19 implements Runnable {

	final Audio603741 audio;

	Audio603741$19(Audio603741 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
