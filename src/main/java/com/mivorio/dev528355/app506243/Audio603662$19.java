/*
 * Runnable that ends a track-info lookup by showing the unable_to_get_track_info string as a long
 * Toast on the captured activity.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603662$19
    implements Runnable
{

    final Audio603662 activity;

    Audio603662$19(Audio603662 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
