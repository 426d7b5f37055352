package com.mivorio.dev528355.app506243;

final class Audio603646$16 implements TrackInfoFetcher.Callback {
	final Audio603646 audio;
	final AudioItem item;

	Audio603646$16(Audio603646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfoReady(TrackInfo ti) {
		// Forwards the fetched track info to the activity together with the item.
		Audio603646.access$3100(audio, item, ti);
	}

	@Override
	public void onTrackError(final String url, final int code) {
		// Only parse and read errors are recorded; other codes are ignored.
		if(code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
			// remember the URL that could not be loaded
			audio.failedTrackId = url;
		}
	}
}
