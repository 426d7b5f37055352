package com.mivorio.dev528355.app506243;

/**
 * Receives the result of a track metadata request for an audio item.
 */
final class MetadataLoadCallback implements MetadataFetchTask.LoadCallback {

    final Audio603794 audio;
    final AudioItem item;

    MetadataLoadCallback(Audio603794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Forwards the metadata together with the item this callback was created for.
        Audio603794.access$3100(audio, item, metadata);
    }

    /**
     * Any error but a parse or read error leaves failedMetadataFile unchanged.
     */
    @Override
    public final void onMetadataError(String url, int code) {
        // Remember the URL only for parse and read errors
        if (code == MetadataFetchTask.ERROR_PARSE
                || code == MetadataFetchTask.ERROR_READ) {
            audio.failedMetadataFile = url;
        }
    }
}
