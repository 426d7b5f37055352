package com.mivorio.dev528355.app506243;

final class MetadataLoadCallback
	implements MetadataFetchTask.LoadCallback {

	final Audio603692 owner;
	final AudioItem item;

	MetadataLoadCallback(Audio603692 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override public final void onError(String url, int errorCode) {
		// Only parse and read errors keep the URL in lastBadHtml. Every other code is ignored and
		// the previous value stays.
		switch (errorCode) {
			case MetadataFetchTask.ERROR_PARSE:
			case MetadataFetchTask.ERROR_READ:
				// Remember the URL for these error codes
				owner.lastBadHtml = url;
			break;
		}
	}

}
