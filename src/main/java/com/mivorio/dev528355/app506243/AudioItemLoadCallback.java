package com.mivorio.dev528355.app506243;

// Hands loaded track metadata for an AudioItem on to the activity
final class AudioItemLoadCallback implements TrackMetadataLoader.LoadCallback {
	final Audio603819 activity;
	final AudioItem item;
	
	AudioItemLoadCallback(Audio603819 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		activity.runTrackReady(item, metadata);
	}
	
	@Override
	public final void onLoadError(String url, int code) {
		// Only parse and read errors record the URL as lastBadHtml. Other codes are ignored.
		if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ)
			activity.lastBadHtml = url;
	}
}
