/*
 * Runnable that closes the owner's track-info progress dialog and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class InfoErrorTask implements Runnable
{
	InfoErrorTask(
		Audio603721
		owner
	)
	{
		this.owner = owner;
	}

	Audio603721 owner;
	
	@Override
	public final void run()
	{
		// 3: track info progress dialog
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
