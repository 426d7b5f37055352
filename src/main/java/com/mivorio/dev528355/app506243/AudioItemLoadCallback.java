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
	public final void onLoadError(String src, int err) {
		// Only parse and read errors record the source as lastBadHtml. Other codes are ignored.
		if (err == MetadataFetchTask.ERROR_PARSE || err == MetadataFetchTask.ERROR_READ)
			activity.lastBadHtml = src;
	}
}
