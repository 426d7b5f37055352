/*
 * Fallback that shows dialog 2 for an item with only its title and description, leaving every
 * other track-info field empty.
 */
package com.mivorio.dev528355.app506243;

final class Audio603779$18
    implements Runnable
{

    final Audio603779 activity;
    final AudioItem item;

    Audio603779$18(Audio603779 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        // Unlike the loaded path, the dialog is prepared here before the fields are filled in.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
