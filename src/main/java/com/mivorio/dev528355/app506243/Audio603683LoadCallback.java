package com.mivorio.dev528355.app506243;

/**
 * Passes metadata on for display.
 */
final class Audio603683LoadCallback implements MetadataFetchTask.LoadCallback {
	final Audio603683 audio;
	final AudioItem item;
	
	Audio603683LoadCallback(Audio603683 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String content, int error) {
		// Only parse and read errors keep the content. Other errors are dropped.
		if (error == MetadataFetchTask.ERROR_PARSE || error == MetadataFetchTask.ERROR_READ) {
			audio.lastBadHtml = content;
		}
	}
}
