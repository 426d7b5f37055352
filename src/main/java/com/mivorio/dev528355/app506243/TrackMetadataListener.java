/*
 * Metadata-fetch callback for one item: loaded metadata goes with the item to the activity's
 * showTrackInfo, and on failure only the fetched URL may be kept, in lastBadHtml.
 */
package com.mivorio.dev528355.app506243;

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

    /**
     * Nothing is shown to the user from this callback on any failure code.
     */
    @Override
    public final void onMetadataFailed(final String url,
            final int code) {
        // Only parse and read errors store the URL in lastBadHtml. All other failures are ignored.
        if ((code == MetadataFetchTask.ERROR_PARSE)
                || (code == MetadataFetchTask.ERROR_READ)) {
            activity.lastBadHtml = url;
        }
    }
}
