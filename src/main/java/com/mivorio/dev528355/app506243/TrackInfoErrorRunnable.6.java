/*
 * Dismisses the owner's loading dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Audio603764	owner;
	
	TrackInfoErrorRunnable(Audio603764 owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		// Dismiss the loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
	   		.show();
	}
}
