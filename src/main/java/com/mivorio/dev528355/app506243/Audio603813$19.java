/*
 * Removes dialog 3 and reports with a long toast that track info could not be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603813$19 implements Runnable {
    final Audio603813 owner;

    Audio603813$19(Audio603813 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
