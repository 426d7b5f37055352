package com.mivorio.dev528355.app506243;

final class Audio603734$16 implements TrackLoader.ResultListener
{
    final Audio603734 audio;
    final AudioItem item;

    Audio603734$16(Audio603734 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult playlistResult)
    {
        Audio603734.showTrackInfo(audio, item, playlistResult);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only parse and read errors keep the URL in lastErrorHtml. All other codes are ignored.
        if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ)
            audio.lastErrorHtml = url;
    }
}
