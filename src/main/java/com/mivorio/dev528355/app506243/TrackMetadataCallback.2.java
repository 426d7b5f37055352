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
	public final void onMetadataError(final String message, final int fileCoolness) {
		// Only parse and read errors keep the message on the activity; any other code is dropped.
		if (fileCoolness == MetadataFetchTask.ERROR_PARSE || fileCoolness == MetadataFetchTask.ERROR_READ) {
			activity.metadataErrorMessage = message;
		}
	}

}
