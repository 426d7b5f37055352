package com.mivorio.dev528355.app506243;

/** Handles track info returned. */
final class TrackInfoHandler implements TrackInfoCallback
{
    /** The enclosing activity. */
    private final Audio603674 activity;
    /** The {@code AudioItem}. */
    private final AudioItem item;

    /**
     * Creates an instance.
     * 
     * @param activity the enclosing activity
     * @param item the {@code AudioItem}
     */
    TrackInfoHandler(Audio603674 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Handles the given track info.
     * 
     * @param ti the track info
     */
    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        // Dialog 3 is removed before dialog 2 is shown. The fields are reset first, and only then
        // filled.
        activity.removeDialog(3);
        Audio603674.resetTrackInfoFields(activity);
        activity.trackInfoTitle = item.title;
        // A null track info gives empty strings, not null, for artist, album and year.
        if (ti != null)
        {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio603674.prepareTrackInfoDialog(activity);
        // The flag is set before the views are updated and the dialog is shown.
        activity.showingTrackInfo = true;
        Audio603674.updateTrackInfoViews(activity);
        activity.showDialog(2);
    }

}
