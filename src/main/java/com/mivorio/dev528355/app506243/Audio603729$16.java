package com.mivorio.dev528355.app506243;

final class Audio603729$16 implements MetadataFetchTask.LoadCallback {
	final Audio603729 owner;
	final AudioItem item;

	Audio603729$16(final Audio603729 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(final TrackMetadata metadata) {
		Audio603729.access$3100(owner, item, metadata);
	}

	@Override
	public final void onLoadResult(final String url, final int code) {
		// Only parse and read errors store the URL. Any other code leaves metadataMessage
		// unchanged.
		if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
			owner.metadataMessage = url;
		}
	}
}
