/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio603796 activity;
	TrackInfoErrorRunnable(Audio603796 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
