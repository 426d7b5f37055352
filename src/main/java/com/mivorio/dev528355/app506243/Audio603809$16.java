package com.mivorio.dev528355.app506243;

final class Audio603809$16 implements MetadataFetchTask.LoadCallback {
	final Audio603809 owner;
	private final AudioItem item;

	Audio603809$16(Audio603809 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only parse and read errors keep the URL on the owner. Other errors are ignored.
		if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ) {
			owner.lastBadHtml = url;
		}
	}
}
