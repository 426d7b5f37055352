/*
 * Callback for a track info lookup: it closes dialog 3, fills the owner's track info fields from
 * the item and the result, marks showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603775$17 implements TrackInfoListener {

    Audio603775$17(Audio603775 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    final Audio603775 owner;
    final AudioItem item;
    @Override // TrackInfoListener
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        Audio603775.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast text is cleared for every result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio603775.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio603775.access$5100(owner);
        owner.showDialog(2);
    }
}
