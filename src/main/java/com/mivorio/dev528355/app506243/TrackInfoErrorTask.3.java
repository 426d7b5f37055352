/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev528355.app506243;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio603710 audio;

	TrackInfoErrorTask(Audio603710 audio)
	{
		this.audio = audio;
	}

     @Override
     public final void run()
     {
         audio.removeDialog(3);
         Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
}
