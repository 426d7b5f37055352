package com.mivorio.dev528355.app506243;

/**
 * Forwards a track result to the owner and records the URL for selected error codes.
 */
final class Audio603746$16 implements TrackLoader.ResultListener {

    Audio603746$16(Audio603746 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    final Audio603746                             owner;
    final AudioItem                               item;

    @Override
    public final void onResult(PlaylistResult result) {

        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only parse and read errors keep the URL in lastBadHtml. Other codes are dropped.
        if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
            owner.lastBadHtml = url;
        }
    }
}
