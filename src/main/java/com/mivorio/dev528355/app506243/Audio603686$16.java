/*
 * Metadata-fetch callback tied to one Audio603686 and one AudioItem. A successful load passes both
 * item and metadata to showPlayerMetadata, while a failed load can only record a URL on the
 * activity.
 */
package com.mivorio.dev528355.app506243;

final class Audio603686$16 implements MetadataFetchTask.LoadCallback {
    final Audio603686 audio;

    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.showPlayerMetadata(item, metadata);
    }

    @Override
    public final void onMetadataError(String url, int errorCode) {
        // Only parse and read errors keep the URL
        if (errorCode == MetadataFetchTask.ERROR_PARSE
                || errorCode == MetadataFetchTask.ERROR_READ) {
            // Overwrites any earlier value, and nothing is refreshed here.
            audio.defaultArtworkPathBase = url;
        }
    }

    Audio603686$16(Audio603686 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
