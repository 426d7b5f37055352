/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603670$19 implements Runnable {
    final Audio603670 audio;
    
    Audio603670$19(final Audio603670 activity)
    {
        super();
        this.audio = activity;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
