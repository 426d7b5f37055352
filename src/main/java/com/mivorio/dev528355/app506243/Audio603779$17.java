/*
 * Applies a finished track-info lookup for one item to the activity. It removes dialog 3, clears
 * the pending lookup, fills the track-info fields and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603779$17 implements TrackInfoListener
{
    final Audio603779 activity;
    final AudioItem item;

    Audio603779$17(Audio603779 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoLabels();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
