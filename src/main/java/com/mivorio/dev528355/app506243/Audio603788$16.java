package com.mivorio.dev528355.app506243;

/**
 * Callback passed to MetadataFetchTask to receive track metadata.
 */
final class Audio603788$16 implements MetadataFetchTask.LoadCallback {
	final Audio603788 audio;
	final AudioItem item;

	Audio603788$16(Audio603788 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		audio.showSpecificTrackDetailsDialog(item, trackMetadata);
	}

	@Override
	public final void onResponse(String url, int code) {
		// Only parse and read errors record the URL. Other codes leave lastBadHtml as it was.
		if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
			audio.lastBadHtml = url;
		}
	}
}
