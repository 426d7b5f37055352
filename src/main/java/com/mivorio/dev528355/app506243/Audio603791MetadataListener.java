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
		// Only error codes -3 and -1 record the URL in owner.lastBadHtml. Other codes are ignored.
		if (errorCode == -3 || errorCode == -1) owner.lastBadHtml = url;
	}

	private final Audio603791 owner;
	private final AudioItem item;
}
