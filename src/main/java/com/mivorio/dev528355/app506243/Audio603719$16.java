package com.mivorio.dev528355.app506243;

/**
 * Callback for a metadata fetch on one item. A result is handed to the outer activity together
 * with that item.
 */
final class Audio603719$16 implements MetadataFetchTask.LoadCallback {

    final Audio603719 activity;
    final AudioItem item;

    Audio603719$16(Audio603719 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        Audio603719.access$3100(activity, item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Keep the URL for these error codes
        switch (errorCode) {
            // Only parse and read errors store the URL. Other codes leave lastBadHtml unchanged.
            case MetadataFetchTask.ERROR_PARSE:
            case MetadataFetchTask.ERROR_READ: {
                activity.lastBadHtml = url;
                break;
            }
        }
    }
}
