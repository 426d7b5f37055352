package com.mivorio.dev528355.app506243;

/**
 * Passes loaded metadata on to the activity for the given item.
 */
final class TrackMetadataCallback implements MetadataFetchTask.LoadCallback {
	final Audio603796 activity;
	final AudioItem item;
	TrackMetadataCallback(Audio603796 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackLoaded(TrackMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}
	@Override
	public final void onTrackLoadError(String url, int errCode) {
		// Only these two codes keep the URL on the activity; any other error is dropped.
		if (errCode == MetadataFetchTask.ERROR_PARSE
				|| errCode == MetadataFetchTask.ERROR_READ)
		{
			activity.lastBadHtml = url;
		}
	}	
}
