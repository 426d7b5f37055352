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
	public final void onError(String html, int responseCode) {
		// Only read and parse errors keep the page text in lastBadHtml; all other errors are
		// ignored.
		if ((responseCode == MetadataFetchTask.ERROR_PARSE) || (responseCode == MetadataFetchTask.ERROR_READ)) {
			owner.lastBadHtml = html;
		}
	}
}
