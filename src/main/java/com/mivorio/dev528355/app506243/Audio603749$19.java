package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/**
 * Tell the user that the track info could not be fetched.
 */
final class Audio603749$19 implements Runnable {
   final Audio603749 outer;

   Audio603749$19(Audio603749 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
