/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603779$19
    implements Runnable
{

    final Audio603779 activity;

    Audio603779$19(Audio603779 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
