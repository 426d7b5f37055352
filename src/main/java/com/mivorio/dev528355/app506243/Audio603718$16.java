package com.mivorio.dev528355.app506243;

/**
 * Passes loaded metadata to the owner. Only the statuses -3 and -1 record the failing filename,
 * and other statuses are ignored.
 */
final class Audio603718$16 implements MetadataFetchTask.LoadCallback {
	
	final Audio603718 owner;
	final AudioItem item;
	
	Audio603718$16(final Audio603718 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata track) {
		Audio603718.access$3100(this.owner, this.item, track);
	}

	@Override
	public final void onMetadataError(final String filename, 
			final int status) {
		// Remember the file whose metadata could not be fetched
		if (status == -3 || 
				status == -1) {
		    this.owner.metadataErrorFilename = filename;
		}
	}
}
