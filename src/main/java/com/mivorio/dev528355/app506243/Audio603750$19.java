package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be fetched.
 */
final class Audio603750$19
	implements Runnable
{
	final Audio603750 this$0;
	
	Audio603750$19(Audio603750 activity)
	{
		this$0 = activity;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
