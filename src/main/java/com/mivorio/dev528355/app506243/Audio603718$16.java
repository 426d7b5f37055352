package com.mivorio.dev528355.app506243;

/**
 * Passes loaded metadata to the owner. Only parse and read errors record the URL,
 * and other codes are ignored.
 */
final class Audio603718$16 implements MetadataFetchTask.LoadCallback {
	
	final Audio603718 owner;
	final AudioItem item;
	
	Audio603718$16(final Audio603718 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		Audio603718.access$3100(this.owner, this.item, metadata);
	}

	@Override
	public final void onMetadataError(final String url, 
			final int code) {
		// Remember the URL whose metadata could not be fetched
		if (code == MetadataFetchTask.ERROR_PARSE || 
				code == MetadataFetchTask.ERROR_READ) {
		    this.owner.metadataErrorFilename = url;
		}
	}
}
