/*
 * Runnable that dismisses dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603686$19 implements Runnable {
    final Audio603686 audio;

    Audio603686$19(Audio603686 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
