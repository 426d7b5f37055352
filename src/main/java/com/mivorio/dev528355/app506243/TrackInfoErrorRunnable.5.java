package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/**
 * Removes the dialog and shows the "unable to get track info" message.
 *
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio603742 owner;

    TrackInfoErrorRunnable(Audio603742 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // The dialog is removed before the long toast, so nothing stays open after the failure.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
