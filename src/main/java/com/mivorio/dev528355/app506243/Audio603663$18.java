/*
 * A Runnable that shows dialog 2 with track info taken only from the item: it removes dialog 3,
 * takes title and description from the item, blanks artist, album, year and shoutcast, and sets
 * showingTrackInfo.
 */
package com.mivorio.dev528355.app506243;

final class Audio603663$18
    implements Runnable
{

    Audio603663$18(Audio603663 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio603663.access$4900(owner);
        Audio603663.access$5100(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio603663.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio603663 owner;
    final AudioItem item;
}
