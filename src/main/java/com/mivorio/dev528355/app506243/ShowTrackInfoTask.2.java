package com.mivorio.dev528355.app506243;

/** Handles making the track info dialog visible. */
final class ShowTrackInfoTask implements Runnable
{
    /** The enclosing activity. */
    private final Audio603674 activity;
    /** The {@code AudioItem}. */
    private final AudioItem item;

    /**
     * Creates an instance.
     * 
     * @param activity the enclosing activity
     * @param item The {@code AudioItem}
     */
    ShowTrackInfoTask(Audio603674 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /** Handles the request. */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio603674.resetTrackInfoFields(activity);
        // The views are refreshed from the reset fields here, before the title and description
        // below are assigned.
        Audio603674.updateTrackInfoViews(activity);
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are always blank on this path.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio603674.prepareTrackInfoDialog(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
