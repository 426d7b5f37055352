/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603716$19 implements Runnable {
    final Audio603716 audio;

    Audio603716$19(Audio603716 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
