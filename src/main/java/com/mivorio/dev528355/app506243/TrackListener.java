package com.mivorio.dev528355.app506243;

/**
 * Listens for track load operations.
 */
final class TrackListener implements TrackLoader.ResultListener {

	private final AudioItem item;
	private final Audio603787 owner;

	/**
	 * The item is kept so onResult can pass the result back with the track it belongs to.
	 */
	TrackListener(Audio603787 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	/**
	 * Any other code leaves trackErrorMessage unchanged.
	 */
	@Override
	public final void onStatus(String url, int code) {
		// only parse and read errors keep their URL
		if (code == MetadataFetchTask.ERROR_PARSE ||
				code == MetadataFetchTask.ERROR_READ) {
			owner.trackErrorMessage = url;
		}
	}

	@Override
	public final void onResult(PlaylistResult result) {
		Audio603787.access$3100(owner, item, result);
	}
}
