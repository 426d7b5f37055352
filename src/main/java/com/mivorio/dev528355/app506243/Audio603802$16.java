package com.mivorio.dev528355.app506243;

/**
 * Callback for loading the metadata of one audio item.
 */
final class Audio603802$16 implements TrackMetadataLoader.LoadCallback {
	final Audio603802 activity;
	final AudioItem audioItem;

	Audio603802$16(Audio603802 activity, AudioItem audioItem) {
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onLoaded(TrackMetadata metadata) {
		Audio603802.access$3100(this.activity, this.audioItem, metadata);
	}

	@Override
	public void onError(String url, int errorCode) {
		// Only parse and read errors store the URL. Any other code leaves lastInfoHtml unchanged.
		if(errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ) {
			this.activity.lastInfoHtml = url;
		}
	}
}
