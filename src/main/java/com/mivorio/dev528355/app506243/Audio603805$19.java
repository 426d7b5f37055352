/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class Audio603805$19
  implements Runnable
{
  final Audio603805 owner;
  
  Audio603805$19(Audio603805 audio)
  {
    this.owner = audio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
