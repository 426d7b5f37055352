/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable {
	final Audio603819 activity;
	
	InfoErrorRunnable(Audio603819 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}	
}
