package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603652$19 implements Runnable
{
  final Audio603652 this$0;

  Audio603652$19(Audio603652 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
