package com.mivorio.dev528355.app506243;

final class Audio603662$18
    implements Runnable
{

    final Audio603662 this$0;
    final AudioItem val$item;

    Audio603662$18(Audio603662 audio603662, AudioItem item)
    {
        this$0 = audio603662;
        val$item = item;
    }

    /**
     * Fallback that shows only the item's title and description, with every other track field
     * empty, in dialog 2.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoViews();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
