package com.mivorio.dev528355.app506243;

final class Audio603662$17 implements TrackInfoListener
{

    final Audio603662 activity;
    final AudioItem item;

    Audio603662$17(Audio603662 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 goes before dialog 2 is shown. Title and description come from the captured
        // item, never from trackInfo; a null trackInfo leaves artist, album and year empty.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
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
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoViews();
        activity.showDialog(2);
    }
}
