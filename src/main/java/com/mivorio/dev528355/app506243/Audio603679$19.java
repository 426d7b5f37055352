/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603679$19
  implements Runnable
{
  final Audio603679 activity;

  Audio603679$19(Audio603679 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
