package com.mivorio.dev528355.app506243;

/**
 * Forwards track info to the owner. On parse and read errors it keeps the URL. Other
 * codes are ignored.
 */
final class AudioLoadListenerAdapter implements MetadataFetchTask.LoadCallback {
	final AudioItem item;
	
	AudioLoadListenerAdapter(Audio603816 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		//  Keep the URL reported with these error codes
		if(code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ)
		{
			owner.lastBadHtml = url;
		}
	}

	private final Audio603816 owner;
}
