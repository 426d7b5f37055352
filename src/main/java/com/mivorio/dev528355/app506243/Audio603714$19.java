/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info instead of track info.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603714$19
    implements Runnable {

  Audio603714$19(Audio603714 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio603714 activity;
}
