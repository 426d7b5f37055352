package com.mivorio.dev528355.app506243;

final class MetadataLoadListener implements MetadataLoader.LoadCallback {

	final Audio603647 outer;
	final AudioItem item;

	MetadataLoadListener(Audio603647 enclosing, AudioItem thisItem) {

		outer = enclosing;
		item = thisItem;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {

		outer.onMetadataLoaded(item, metadata);
	}

	@Override
	public final void onError(String message, int code) {
		
		// Only codes -3 and -1 record the message; any other error code is ignored.
		if (code == -3 || code == -1) {
			outer.errorMessage = message;
		}
	}
}
