/*
 * Receives a metadata fetch result for one audio item and hands it, with that item, to
 * handleTrackMetadata on the Audio603716 that created this callback. An error may store its URL in
 * that object's metadataErrorMessage.
 */
package com.mivorio.dev528355.app506243;

final class Audio603716$16 implements MetadataFetchTask.LoadCallback {
    final AudioItem item;
    final Audio603716 audio;

    Audio603716$16(Audio603716 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev528355.app506243.MetadataFetchTask.LoadCallback
    public final void onItemResult(TrackMetadata metadata) {
        this.audio.handleTrackMetadata(this.item, metadata);
    }

    @Override // com.mivorio.dev528355.app506243.MetadataFetchTask.LoadCallback
    public final void onItemError(String url, int code) {
        // Only parse and read errors record the URL. All other codes are ignored.
        if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
            this.audio.metadataErrorMessage = url;
        }
    }
}
