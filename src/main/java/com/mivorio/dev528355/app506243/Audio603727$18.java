/*
 * Shows the track info dialog for one item without fetched details: closes dialog 3, takes title
 * and description from the item, blanks the other fields and opens dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603727$18
    implements Runnable
{

    final Audio603727 activity;
    final AudioItem item;

    Audio603727$18(Audio603727 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.freeLooper();
        activity.markTrackInfoShown();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.createTrackInfoImage();
        activity.showTrackInfoLink = true;
        activity.showDialog(2);
    }
}
