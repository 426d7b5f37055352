package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/**
 * Shows an error toast when track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio603794 audio;

    TrackInfoErrorRunnable(Audio603794 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it does not stay open once the toast appears.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
