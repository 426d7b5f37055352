package com.mivorio.dev528355.app506243;

final class TrackMetadataCallback implements TrackMetadataLoader.LoadCallback {
	final Audio603655 owner;
	final AudioItem item;
	
	TrackMetadataCallback(Audio603655 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onLoaded(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

	@Override
	public final void onError(String url, int code) {
		// Only read and parse errors keep the URL in lastBadHtml; all other errors are ignored.
		if ((code == MetadataFetchTask.ERROR_PARSE) || (code == MetadataFetchTask.ERROR_READ)) {
			owner.lastBadHtml = url;
		}
	}
}
