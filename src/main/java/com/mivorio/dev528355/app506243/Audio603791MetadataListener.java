package com.mivorio.dev528355.app506243;

/**
 * Forwards a track loader result for item to owner.showTrackInfo.
 */
final class Audio603791MetadataListener implements TrackLoader.ResultListener {
	Audio603791MetadataListener(final Audio603791 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final PlaylistResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		// Only parse and read errors record the URL in owner.lastBadHtml. Other codes are ignored.
		if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ) owner.lastBadHtml = url;
	}

	private final Audio603791 owner;
	private final AudioItem item;
}
