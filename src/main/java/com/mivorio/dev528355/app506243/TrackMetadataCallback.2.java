package com.mivorio.dev528355.app506243;

final class TrackMetadataCallback implements TrackMetadataLoader.LoadCallback {

	final Audio603757 activity;
	final AudioItem item;

	TrackMetadataCallback(final Audio603757 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		Audio603757.access$3100(activity, item, metadata);
	}

	@Override
	public final void onMetadataError(final String url, final int code) {
		// Only parse and read errors keep the URL on the activity; any other code is dropped.
		if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
			activity.metadataErrorMessage = url;
		}
	}

}
