package com.mivorio.dev528355.app506243;

/**
 * Shows dialog 2 for the item with only its title and description, with no looked-up fields.
 */
final class Audio603670$18 implements Runnable {
    final Audio603670 audio;
    final AudioItem   item;
    
    Audio603670$18(final Audio603670 activity, final AudioItem listItem)
    {
        super();
        this.audio = activity;
        this.item = listItem;
    }
    
    @Override
    public final void run()
    {
        final Audio603670 activity = this.audio;
        final AudioItem listItem = this.item;
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Unlike Audio603670$17, this layout update runs before showingTrackInfo is set true.
        activity.updateTrackInfoLayout();
        activity.trackInfoTitle = listItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = listItem.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
