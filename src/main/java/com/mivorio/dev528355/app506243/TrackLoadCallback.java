/*
 * Connects TrackMetadataLoader callbacks for one AudioItem to Audio603782: a successful load
 * passes that item and its metadata to showTrackInfo, while a failure shows nothing and at most
 * records the URL.
 */
package com.mivorio.dev528355.app506243;

final class TrackLoadCallback implements TrackMetadataLoader.LoadCallback {

    final Audio603782 outer;
    final AudioItem item;

    TrackLoadCallback(Audio603782 ctx, AudioItem item) {
        this.outer = ctx;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only parse and read errors keep the URL; every other error is ignored.
        if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ) {
            outer.lastBadHtml = url;
        }
    }
}
