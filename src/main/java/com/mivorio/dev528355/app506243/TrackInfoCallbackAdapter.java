package com.mivorio.dev528355.app506243;

final class TrackInfoCallbackAdapter implements MetadataLookup.LoadCallback {
	final Audio603661 audio;
	final AudioItem item;
	
	TrackInfoCallbackAdapter(Audio603661 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio603661.onMetadataLoaded(audio, item, metadata);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only parse and read errors keep the URL on audio; other errors are dropped.
		if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ) {
			audio.errorMessage = url;
		}
	}
}
