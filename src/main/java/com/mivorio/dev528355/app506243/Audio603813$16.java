/*
 * Handles the result of a metadata fetch for one track: success hands the metadata to the owner
 * through access$3100, and an error only records the URL.
 */
package com.mivorio.dev528355.app506243;

final class Audio603813$16 implements MetadataFetchTask.LoadCallback {
    final Audio603813 owner;
    final AudioItem track;

    Audio603813$16(Audio603813 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        Audio603813.access$3100(this.owner, this.track, trackMetadata);
    }

    @Override
    public final void onLoadError(String url, int errorCode) {
        // Only parse and read errors set lastFailedUrl; every other code leaves it unchanged.
        if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ) {
            this.owner.lastFailedUrl = url;
        }
    }
}
