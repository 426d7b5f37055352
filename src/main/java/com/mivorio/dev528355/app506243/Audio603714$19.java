package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603714$19
    implements Runnable {

  Audio603714$19(Audio603714 audio603714) {
    this$0 = audio603714;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio603714 this$0;
}
