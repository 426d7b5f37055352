/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of any
 * track details.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603734$19
    implements Runnable
{

    final Audio603734 audio;

    Audio603734$19(Audio603734 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
