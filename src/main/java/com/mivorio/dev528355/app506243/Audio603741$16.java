package com.mivorio.dev528355.app506243;

/**
 * Class com.mivorio.dev528355.app506243.Audio603741$16
 */
final class Audio603741$16 implements TrackMetadataLoader.LoadCallback {

	final Audio603741 audio;
	final AudioItem item;
	
	Audio603741$16(Audio603741 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		Audio603741.handleTrackMetadata(audio, item, metadata);
	}

	@Override
	public final void onLoadError(String url, int code)
	{
		// Only parse and read errors record the URL in lastBadHtml; every other error code is
		// ignored.
		if(code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ)
		{
			audio.lastBadHtml = url;
		}
	}

}
