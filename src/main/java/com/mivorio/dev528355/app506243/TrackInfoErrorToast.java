/*
 * Runnable that closes the activity's dialog 3 and shows a long toast saying track information
 * could not be retrieved.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audio603759 activity;
	
	TrackInfoErrorToast(final Audio603759 activity)
	{
		this.activity = activity;
	}
	
	@Override public final void run()
	{
		// remove fetching dialog
		activity.removeDialog(3);
		
		// notify user
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
