package com.mivorio.dev528355.app506243;

final class Audio603659$16 implements MetadataFetchTask.LoadCallback {
	final Audio603659 owner;
	final AudioItem audioItem;

	Audio603659$16(final Audio603659 activity, final AudioItem item) {
		this.owner = activity;
		this.audioItem = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// The loaded metadata is passed to the owner together with the item captured when this
		// callback was created.
		Audio603659.access$3100(this.owner, this.audioItem, trackMetadata);
	}

	@Override
	public final void onStatus(String url, int code) {
		// Only parse and read errors store the URL on the owner. Any other code is ignored.
		if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
			owner.metadataErrorMessage = url;
		}
	}
}
