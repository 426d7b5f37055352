package com.mivorio.dev528355.app506243;

/**
 * Metadata callback for one item: success shows the track info, and a failure keeps the returned
 * page only for parse and read errors.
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
    public final void onTrackLoadError(String html, int responseCode)
    {
        // only these response codes keep the returned page
        boolean unavailable = false;
        // Any other code discards html and leaves activity.lastHtml unchanged.
        if (responseCode == MetadataFetchTask.ERROR_PARSE || responseCode == MetadataFetchTask.ERROR_READ) {
            unavailable = true;
        }
        if (unavailable) {
            activity.lastHtml = html;
        }
    }
}
