package com.mivorio.dev528355.app506243;

/**
 * Metadata callback for one item: success shows the track info, and a failure keeps the URL
 * only for parse and read errors.
 */
final class Audio603727$16
    implements MetadataFetchTask.LoadCallback
{

    final Audio603727 activity;
    final AudioItem item;

    Audio603727$16(Audio603727 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onTrackLoadError(String url, int code)
    {
        // only these codes keep the URL
        boolean unavailable = false;
        // Any other code discards the URL and leaves activity.lastHtml unchanged.
        if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
            unavailable = true;
        }
        if (unavailable) {
            activity.lastHtml = url;
        }
    }
}
