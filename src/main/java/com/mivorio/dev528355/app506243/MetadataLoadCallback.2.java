package com.mivorio.dev528355.app506243;

final class MetadataLoadCallback
implements MetadataFetchTask.LoadCallback
{
	final AudioItem item;
	final Audio603725 audio;

	MetadataLoadCallback(Audio603725 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.onTrackInfoLoaded(item, metadata);
	}

	@Override
	public final void onLoadError(String url, int code) {
		// Only parse and read errors record the URL as audio.lastBadHtml; other errors are dropped
		// here.
		if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
			audio.lastBadHtml = url;
		}
	}

}
