package com.mivorio.dev528355.app506243;

final class Audio603662$17 implements TrackInfoListener
{

    final Audio603662 this$0;
    final AudioItem val$item;

    Audio603662$17(Audio603662 audio603662, AudioItem item)
    {
        this$0 = audio603662;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 goes before dialog 2 is shown. Title and description come from the captured
        // item, never from trackinfo; a null trackinfo leaves artist, album and year empty.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoViews();
        this$0.showDialog(2);
    }
}
