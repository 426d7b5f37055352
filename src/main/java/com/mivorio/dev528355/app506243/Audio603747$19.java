package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603747$19 implements Runnable {
   final Audio603747 activity;

   Audio603747$19(Audio603747 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed first so the toast is not hidden
      // behind it.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
