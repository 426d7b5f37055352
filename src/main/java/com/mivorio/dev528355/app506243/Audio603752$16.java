/*
 * Callback for one item's metadata fetch: on success it shows that item's track info in the
 * activity, and on some failures it stores the failing URL on the activity.
 */
package com.mivorio.dev528355.app506243;

final class Audio603752$16 implements MetadataFetchTask.LoadCallback {
    Audio603752$16( Audio603752 activity, AudioItem item )
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded( TrackMetadata metadata )
    {
        // Pairs the fetched metadata with the item captured when the callback was made.
        activity.showTrackInfo( this.item, metadata );
    }

    @Override
    public final void onFailure( String url, int code )
    {
        // only these failure codes keep the URL
        if (( code == MetadataFetchTask.ERROR_PARSE ) || ( code == MetadataFetchTask.ERROR_READ ))
            activity.lastBadHtml = url;
    }

    private final  Audio603752 activity;

    private final  AudioItem item;
}
