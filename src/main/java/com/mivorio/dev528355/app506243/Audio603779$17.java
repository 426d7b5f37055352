package com.mivorio.dev528355.app506243;

final class Audio603779$17 implements TrackInfoListener
{
    final Audio603779 this$0;
    final AudioItem val$item;

    Audio603779$17(Audio603779 audio603779, AudioItem audioItem)
    {
        this$0 = audio603779;
        val$item = audioItem;
    }

    /**
     * Closes dialog 3, fills the track info fields and shows dialog 2. A null trackInfo still
     * shows the dialog with empty artist, album and year. Title and description always come from
     * the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoLabels();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
