package com.mivorio.dev528355.app506243;

/**
 * Fallback that shows dialog 2 for an item with only its title and description set, after removing
 * dialog 3 and clearing the activity's track info.
 */
final class Audio603752$18 implements Runnable {

        Audio603752$18( Audio603752 activity, AudioItem item )
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog( 3 );
            activity.clearTrackInfo();
            // Here the dialog is prepared before the fields below are set, and refreshTrackInfo
            // runs after they are set.
            activity.prepareTrackInfoDialog();
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.refreshTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog( 2 );
        }

        private final  Audio603752 activity;

        private final  AudioItem item;
    }
