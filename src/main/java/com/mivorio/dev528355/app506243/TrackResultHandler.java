package com.mivorio.dev528355.app506243;

/** Handles the result of a request for a track's info. */
final class TrackResultHandler implements PlaylistRequest.ResultListener
{
    /** This class' enclosing activity. */
    final Audio603674 activity;
    /** The track to show info for. */
    final AudioItem item;

    /**
     * Creates an instance.
     * 
     * @param activity the enclosing activity
     * @param item the track
     */
    TrackResultHandler(Audio603674 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Handles the given result.
     * 
     * @param result the {@code PlaylistResult}
     */
    @Override
    public final void onResult(PlaylistResult result)
    {
        // The activity and track given at construction are passed through with the result.
        Audio603674.showTrackInfo(activity, item, result);
    }

    /**
     * Handles the given error.
     * 
     * @param url the stream's URL
     * @param code the error code
     */
    @Override
    public final void onError(String url, int code)
    {
        // Keep the URL for these two codes only
        if (code == MetadataFetchTask.ERROR_PARSE ||
            code == MetadataFetchTask.ERROR_READ)
        {
            // Only parse and read errors store the URL. It replaces any earlier value.
            // Other codes leave lastBadHtml unchanged.
            activity.lastBadHtml = url;
        }
    }
}
