/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603784$19 implements Runnable {
final Audio603784 activity;

Audio603784$19(Audio603784 activity) {
  this.activity = activity;
}

@Override
public final void run() {
  this.activity.removeDialog(3);
  // Only dialog 3 is dismissed; no details dialog follows.
  Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
