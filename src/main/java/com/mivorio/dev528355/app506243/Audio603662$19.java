package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603662$19
    implements Runnable
{

    final Audio603662 this$0;

    Audio603662$19(Audio603662 audio603662)
    {
        this$0 = audio603662;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
