package com.mivorio.dev528355.app506243;

final class Audio603663$17
    implements TrackInfoListener
{

    Audio603663$17(Audio603663 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio603663.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks the artist, album and year. The title and description always
        // come from the item, and the shoutcast field is always cleared.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio603663.access$4700(owner);
        // Set before showDialog so the flag is already true when the dialog is built.
        owner.showingTrackInfo = true;
        Audio603663.access$5100(owner);
        owner.showDialog(2);
    }

    final Audio603663 owner;
    final AudioItem item;
}
