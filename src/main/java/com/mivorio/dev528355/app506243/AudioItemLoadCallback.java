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
		// Only codes -3 and -1 record the source as lastBadHtml. Other codes are ignored.
		if (err == -3 || err == -1)
			activity.lastBadHtml = src;
	}
}
