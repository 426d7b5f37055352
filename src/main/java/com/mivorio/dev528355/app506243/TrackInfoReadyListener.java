/*
 * Once track info arrives, removes dialog 3, fills the activity's track-info fields from the item
 * and the result, and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoReadyListener implements TrackInfoListener
{
    final Audio603724 activity;
    final AudioItem item;

    TrackInfoReadyListener(Audio603724 activity, AudioItem item)
	{
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
	{
        activity.removeDialog(3);
        activity.resetMetadata();
        activity.trackInfoTitle = item.title;
        // A null result is allowed and leaves artist, album and year as empty strings, not null.
        if (trackInfo != null)
		{
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
		else
		{
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setShoutTrackInfoDisplayStatus();
        activity.showingTrackInfo = true;
        // Here the dialog is cleared after the fields are set, right before it is shown.
        activity.clearTrackInfoDialog();
        activity.showDialog(2);
    }
}
