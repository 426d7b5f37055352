package com.mivorio.dev528355.app506243;

final class Audio603662$16 implements MetadataFetchTask.LoadCallback
{

    final Audio603662 activity;
    final AudioItem item;

    Audio603662$16(Audio603662 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only parse and read errors keep the URL in lastHtml; other codes are ignored.
        if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ)
        {
            activity.lastHtml = url;
        }
    }
}
