/*
 * Removes the activity's dialog with id 3, then shows a long toast saying that track info could
 * not be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio603772 audio;

	TrackInfoErrorTask(Audio603772 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
								Toast.LENGTH_LONG)
				.show();
	}
}
