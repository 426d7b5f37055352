package com.mivorio.dev528355.app506243;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
final class Audio603752$19 implements Runnable {

        Audio603752$19( Audio603752 activity )
        {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog( 3 );
            Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }

        private final  Audio603752 activity;
}
