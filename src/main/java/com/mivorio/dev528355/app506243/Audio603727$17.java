/*
 * Handles track info fetched for one item: it closes dialog 3, fills the activity's track info
 * fields and opens dialog 2. A null result blanks artist, album and year, while title and
 * description always come from the item.
 */
package com.mivorio.dev528355.app506243;

final class Audio603727$17
    implements TrackInfoListener
{

    final Audio603727 activity;
    final AudioItem item;

    Audio603727$17(Audio603727 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.freeLooper();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty detail fields.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.createTrackInfoImage();
        activity.showTrackInfoLink = true;
        activity.markTrackInfoShown();
        activity.showDialog(2);
    }
}
