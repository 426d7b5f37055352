/*
 * Removes dialog 3 on the given Audio603683 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603683ErrorRunnable implements Runnable {
	final Audio603683 audio;
	
  Audio603683ErrorRunnable(Audio603683 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
	  Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
