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
     * Result codes other than -3 and -1 leave failedMetadataFile unchanged.
     */
    @Override
    public final void onMetadataError(String filename, int result) {
        // Remember the file only for result codes -3 and -1
        if (result == -3
                || result == -1) {
            audio.failedMetadataFile = filename;
        }
    }
}
