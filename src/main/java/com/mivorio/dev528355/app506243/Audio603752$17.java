package com.mivorio.dev528355.app506243;

/**
 * When track info arrives, removes dialog 3, resets the activity's track fields, fills them from
 * the item and the info, and shows dialog 2.
 */
final class Audio603752$17 implements TrackInfoListener {

        Audio603752$17( Audio603752 activity, AudioItem item )
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo( TrackInfo info ) {
            activity.removeDialog( 3 );
            activity.clearTrackInfo();
            activity.trackTitle = item.title;
            // Null info still shows the dialog, with title and description from the item and
            // artist, album and year blank.
            if ( info != null ) {
                activity.trackArtist = info.artist;
                activity.trackAlbum = info.album;
                activity.trackYear = info.year;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
            }
            // The shoutcast field is always cleared on this path.
            activity.trackShoutcast = "";
            activity.trackDescription = item.description;
            activity.refreshTrackInfo();
            // The fields are set and refreshed before the dialog is prepared and shown, so it is
            // built from the new values.
            activity.showingTrackInfo = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog( 2 );
        }

        private final  Audio603752 activity;

        private final  AudioItem item;
    }
