/*
 * Closes the loading dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable
{
	final Audio603725 audio;

	TrackInfoErrorRunnable(Audio603725 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// dialog 3: loading
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
