/*
 * Removes a dialog from an Audio603757 activity and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio603757 activity;

	TrackInfoErrorTask(final Audio603757 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
