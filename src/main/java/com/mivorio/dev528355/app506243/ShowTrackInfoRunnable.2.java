/*
 * Fills the activity's track-info fields from the item's title and description only, blanks
 * artist, album, year and Shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio603724 activity;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audio603724 activity, AudioItem audioItem)
	{
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
	{
        activity.removeDialog(3);
        activity.resetMetadata();
        activity.clearTrackInfoDialog();
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The display status is set after every field is filled, so it sees the blanked values.
        activity.setShoutTrackInfoDisplayStatus();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
