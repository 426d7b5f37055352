/*
 * Runnable that shows R.string.unable_to_get_track_info as a long toast on the owner activity.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603775$19 implements Runnable {
    Audio603775$19(Audio603775 activity) {
        this.owner = activity;
    }

    final Audio603775 owner;
    @Override // java.lang.Runnable
    public final void run()
    {
        // Closes dialog 3 before the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
