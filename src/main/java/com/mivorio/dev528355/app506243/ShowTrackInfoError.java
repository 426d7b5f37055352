/*
 * A Runnable that removes dialog 3 from the activity and shows a long toast saying the track info
 * could not be obtained.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
	final Audio603647 outer;

	ShowTrackInfoError(Audio603647 activity) {
		outer = activity;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
