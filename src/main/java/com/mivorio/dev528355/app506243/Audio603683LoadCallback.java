package com.mivorio.dev528355.app506243;

/**
 * Passes metadata on for display.
 */
final class Audio603683LoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio603683 audio;
	final AudioItem item;
	
	Audio603683LoadCallback(Audio603683 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only parse and read errors keep the URL. Other errors are dropped.
		if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
			audio.lastBadHtml = url;
		}
	}
}
