package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603779$19
    implements Runnable
{

    final Audio603779 this$0;

    Audio603779$19(Audio603779 audio603779_1)
    {
        this$0 = audio603779_1;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast instead of track info.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
