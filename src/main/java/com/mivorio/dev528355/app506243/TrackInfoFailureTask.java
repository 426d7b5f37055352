/*
 * Removes dialog 3 on owner, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audio603768 owner;

    TrackInfoFailureTask(Audio603768 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed before the message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
