/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603689$19 implements Runnable {
  final Audio603689 outer;
  Audio603689$19(Audio603689 audio) {
    outer = audio;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
