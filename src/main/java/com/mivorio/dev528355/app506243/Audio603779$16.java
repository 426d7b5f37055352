package com.mivorio.dev528355.app506243;

final class Audio603779$16 implements MetadataFetchTask.LoadCallback
{
    final Audio603779 activity;
    final AudioItem item;

    Audio603779$16(Audio603779 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only parse and read errors keep the URL in lastBadHtml. Every other error code is
        // ignored.
        switch (code)
        {
        default :
            return;
        case MetadataFetchTask.ERROR_PARSE :
        case MetadataFetchTask.ERROR_READ :
            activity.lastBadHtml = url;
            break;
        }
    }
}
