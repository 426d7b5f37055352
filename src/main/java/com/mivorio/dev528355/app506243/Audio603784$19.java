package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603784$19 implements Runnable {
final Audio603784 this$0;

Audio603784$19(Audio603784 activity) {
  this$0 = activity;
}

@Override
public final void run() {
  this.this$0.removeDialog(3);
  // 1 is Toast.LENGTH_LONG. Only dialog 3 is dismissed; no details dialog follows.
  Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
