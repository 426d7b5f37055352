package com.mivorio.dev528355.app506243;

final class Audio603779$18
    implements Runnable
{

    final Audio603779 activity;
    final AudioItem val$item;

    Audio603779$18(Audio603779 audio603779_1, AudioItem audioitem)
    {
        activity = audio603779_1;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        activity.updateTrackInfoLabels();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
