/*
 * Runnable that reports a failed track-info lookup as a long toast after it dismisses dialog 3.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603666$19
  implements Runnable
{
  final Audio603666 activity;

  Audio603666$19(Audio603666 audio)
  {
    activity = audio;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
