package com.mivorio.dev528355.app506243;

/**
 * @see TrackLoader.ResultListener
 */
final class TrackLoadListener implements TrackLoader.ResultListener {
    final AudioItem item;
    final Audio603737 audio;

    TrackLoadListener(Audio603737 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        audio.handleTrackResult(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only parse and read errors store the URL on audio. Other codes are ignored here.
        if (errorCode == MetadataFetchTask.ERROR_PARSE
                || errorCode == MetadataFetchTask.ERROR_READ) {
            audio.trackErrorMessage = url;
        }
    }
}
