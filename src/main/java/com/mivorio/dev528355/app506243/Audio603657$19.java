/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603657$19 implements Runnable {
    final Audio603657 activity;

    Audio603657$19(Audio603657 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
