package com.mivorio.dev528355.app506243;

final class Audio603663$16
    implements TrackLoader.ResultListener
{

    Audio603663$16(Audio603663 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult result)
    {
        Audio603663.access$3100(owner, item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // The URL is kept on the owner only for parse and read errors; other errors are dropped.
        if(code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ)
            owner.lastBadHtml = url;
    }

    final Audio603663 owner;
    final AudioItem item;
}
