package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info couldn't be fetched.
 */
final class Audio603719$19 implements Runnable {
    final Audio603719 this$0;

    Audio603719$19(Audio603719 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
