/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio603724 activity;

    TrackInfoErrorRunnable(Audio603724 activity)
	{
        this.activity = activity;
    }

    @Override
    public final void run()
	{
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
