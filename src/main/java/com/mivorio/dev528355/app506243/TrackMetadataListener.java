package com.mivorio.dev528355.app506243;

/**
 * Receives metadata fetch results for one track and passes them to the activity.
 */
final class TrackMetadataListener implements MetadataFetchTask.LoadCallback {
    final Audio603676 activity;

    final AudioItem item;

    TrackMetadataListener(final Audio603676 activity,
            final AudioItem newItem) {
        this.activity = activity;
        item = newItem;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onMetadataFailed(final String message,
            final int insertErrorCode) {
        // Only parse and read errors store the message in lastBadHtml. All other failures are
        // ignored.
        if ((insertErrorCode == MetadataFetchTask.ERROR_PARSE)
                || (insertErrorCode == MetadataFetchTask.ERROR_READ)) {
            activity.lastBadHtml = message;
        }
    }
}
