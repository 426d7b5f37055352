package com.mivorio.dev528355.app506243;

/**
 * Metadata callback for one item of Audio603657.
 */
final class Audio603657$16 implements MetadataFetchTask.LoadCallback {
    final Audio603657 activity;
    final AudioItem item;

    Audio603657$16(Audio603657 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailed(String url, int code) {
        // Only parse and read errors keep the URL in lastBadHtml. Other codes are ignored.
        if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
            activity.lastBadHtml = url;
        }
    }
}
