package com.mivorio.dev528355.app506243;

final class MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio603772 audio;
	final AudioItem item;

	MetadataLoadCallback(Audio603772 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata meta) {
		audio.showTrackInfo(item, meta);
	}

	@Override
	public final void onError(String url, int code) {
		// Only parse and read errors record the URL in lastFailedUrl; other errors are ignored.
		if (code == MetadataFetchTask.ERROR_PARSE
				|| code == MetadataFetchTask.ERROR_READ)
			audio.lastFailedUrl = url;
	}
}
