package com.mivorio.dev528355.app506243;

final class Audio603779$18
    implements Runnable
{

    final Audio603779 this$0;
    final AudioItem val$item;

    Audio603779$18(Audio603779 audio603779_1, AudioItem audioitem)
    {
        this$0 = audio603779_1;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoLabels();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
