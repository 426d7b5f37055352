package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603727$19
    implements Runnable
{

    final Audio603727 activity;

    Audio603727$19(Audio603727 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Only dialog 3 is closed; no track info dialog opens.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
