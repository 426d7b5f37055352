package com.mivorio.dev528355.app506243;

final class ItemResultListener implements MetadataFetchTask.LoadCallback {
	final Audio603713 activity;
	final AudioItem item;

	ItemResultListener(final Audio603713 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only parse and read errors record the URL in lastBadHtml. Any other code is ignored.
		if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ) {
			activity.lastBadHtml = url;
		}
	}
};
