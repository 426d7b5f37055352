/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603746$19 implements Runnable {

    Audio603746$19(Audio603746 owner) {
        this.owner = owner;
    }

    final Audio603746                             owner;

    @Override
    public final void run() {

        owner.removeDialog(3);
        // showingTrackInfo is left unchanged here.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
