package com.mivorio.dev528355.app506243;

/**
 * Callback for one track load that reports back to the Audio603744 it was made for.
 */
final class Audio603744$16 implements TrackLoader.ResultListener {
    Audio603744$16(Audio603744 activity, AudioItem trackItem) {
        outer = activity;
        this.trackItem = trackItem;
    }

    @Override
    public final void onTrackLoaded(TrackData trackData) {
        outer.loadTrackInfo(trackItem, trackData);
    }

    @Override
    public final void onError(String url, int code) {
        // Only parse and read errors keep the URL. Each such error overwrites the previous one.
        if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
            outer.lastBadHtml = url;
        }
    }

    final Audio603744 outer;
    final AudioItem trackItem;
}
