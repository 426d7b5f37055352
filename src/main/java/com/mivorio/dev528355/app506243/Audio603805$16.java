package com.mivorio.dev528355.app506243;

final class Audio603805$16 implements MetadataFetchTask.LoadCallback {
	final Audio603805 owner;
	final AudioItem item;

	Audio603805$16(Audio603805 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio603805.showTrackInfo(owner, item, metadata);
	}

	@Override
	public final void onStatus(String url, int code) {
		// Only parse and read errors store the URL; every other code is ignored.
		if (code != MetadataFetchTask.ERROR_PARSE) {
			if (code != MetadataFetchTask.ERROR_READ) {
				return;
			}
		}
		owner.lastInfoHtml = url;
	}
}
