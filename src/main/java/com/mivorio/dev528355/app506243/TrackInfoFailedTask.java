package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/** Handles showing the failed track info toast. */
final class TrackInfoFailedTask implements Runnable
{
    /** The enclosing activity. */
    final Audio603674 activity;

    /**
     * Creates an instance.
     * 
     * @param activity the enclosing activity
     */
    TrackInfoFailedTask(Audio603674 activity)
    {
        this.activity = activity;
    }

    /** Handles the request. */
    @Override
    public final void run()
    {
        // This removes the same dialog 3 that the success paths remove, then shows a long toast
        // instead of dialog 2.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
