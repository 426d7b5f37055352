/*
 * Runnable that swaps dialog 3 for dialog 2 and shows only the captured item's title and
 * description, with artist, album, year and shoutcast left blank. It calls prepareTrackInfoViews
 * before the fields are filled and updateTrackInfoViews after.
 */
package com.mivorio.dev528355.app506243;

final class Audio603662$18
    implements Runnable
{

    final Audio603662 activity;
    final AudioItem item;

    Audio603662$18(Audio603662 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
