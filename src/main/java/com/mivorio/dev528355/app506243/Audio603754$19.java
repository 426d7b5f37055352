/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603754$19 implements Runnable {
  final Audio603754 activity;

  Audio603754$19(Audio603754 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 
      Toast.LENGTH_LONG).show();
  }
}
