/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603750$19
	implements Runnable
{
	final Audio603750 activity;
	
	Audio603750$19(Audio603750 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
