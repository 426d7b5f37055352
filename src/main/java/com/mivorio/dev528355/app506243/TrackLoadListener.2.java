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
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 store the message on audio. Other codes are ignored here.
        if (errorCode == -3
                || errorCode == -1) {
            audio.trackErrorMessage = message;
        }
    }
}
