package com.mivorio.dev528355.app506243;

final class MetadataLoadListener implements MetadataLoader.LoadCallback {

	final Audio603647 outer;
	final AudioItem item;

	MetadataLoadListener(Audio603647 enclosing, AudioItem thisItem) {

		outer = enclosing;
		item = thisItem;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {

		outer.onMetadataLoaded(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		
		// Only parse and read errors record the URL; any other error code is ignored.
		if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
			outer.errorMessage = url;
		}
	}
}
