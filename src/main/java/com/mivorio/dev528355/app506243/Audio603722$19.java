package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603722$19
  implements Runnable
{
  final Audio603722 activity;

  Audio603722$19(Audio603722 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
