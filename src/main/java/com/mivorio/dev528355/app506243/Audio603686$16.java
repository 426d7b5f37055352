package com.mivorio.dev528355.app506243;

/**
 * Callback bound to one activity and one track. Loaded metadata is shown for that captured item.
 */
final class Audio603686$16 implements MetadataFetchTask.LoadCallback {
    final Audio603686 audio;

    final AudioItem item;

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.showPlayerMetadata(item, metadata);
    }

    @Override
    public final void onMetadataError(String defaultArtworkPathBase, int errorCode) {
        // Only the error codes -3 and -1 keep the given path
        if (errorCode == -3
                || errorCode == -1) {
            // Any other error code leaves defaultArtworkPathBase unchanged.
            audio.defaultArtworkPathBase = defaultArtworkPathBase;
        }
    }

    Audio603686$16(Audio603686 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
