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
	public final void onResponse(String track, int port) {
		// Only parse and read errors record the track. Other codes leave lastBadHtml as it was.
		if (port == MetadataFetchTask.ERROR_PARSE || port == MetadataFetchTask.ERROR_READ) {
			audio.lastBadHtml = track;
		}
	}
}
