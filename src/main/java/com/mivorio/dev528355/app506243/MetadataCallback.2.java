package com.mivorio.dev528355.app506243;

final class MetadataCallback implements MetadataFetchTask.LoadCallback
{
    final Audio603724 activity;
    final AudioItem item;

    MetadataCallback(Audio603724 activity, AudioItem item)
	{
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata)
	{
        activity.showTrackInfo(this.item, metadata);
    }
    @Override
    public final void onError(String url, int errorCode)
	{
        // Only parse and read errors store the URL on the activity. Every other code is ignored.
        if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ)
		{
            activity.lastBadHtml = url;
            return;
        }

    }
}
