/*
 * Removes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
  final Audio603658 audio;

  UnableToGetTrackInfoTask(final Audio603658 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
