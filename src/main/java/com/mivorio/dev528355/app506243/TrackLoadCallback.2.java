package com.mivorio.dev528355.app506243;

/**
 * Handles the result of loading the track metadata of an item
 *
 */
final class TrackLoadCallback implements MetadataProvider.LoadCallback {

	final Audio603790 activity;
	final AudioItem item;

	/**
	 * Create a track load callback
	 * @param activity
	 * @param item
	 */
	TrackLoadCallback( Audio603790 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// The item given at construction is passed along, so each callback reports metadata for
		// its own item.
		this.activity.onTrackMetadataLoaded(item, metadata);
	} 
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onStatus(String url, int code) {
		// keep the URL for these two codes only
		switch (code) {
			// Only parse and read errors store the URL in lastBadHtml. Every other code is ignored.
			case MetadataFetchTask.ERROR_PARSE:
			case MetadataFetchTask.ERROR_READ:
				this.activity.lastBadHtml = url;
				break;
		}
	}
}
