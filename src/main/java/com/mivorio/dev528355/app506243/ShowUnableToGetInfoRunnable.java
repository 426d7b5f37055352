/*
 * Closes dialog 3 on the given Audio603782 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class ShowUnableToGetInfoRunnable implements Runnable {

    final Audio603782 outer;

    ShowUnableToGetInfoRunnable(Audio603782 ctx) {
        this.outer = ctx;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
