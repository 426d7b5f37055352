/*
 * Runnable for the activity that dismisses dialog 3 and shows a long toast saying track info was
 * unavailable.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603648$19 implements Runnable
{
    final Audio603648 outer;

    Audio603648$19(Audio603648 activity)
    {
        super();
        this.outer=activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
