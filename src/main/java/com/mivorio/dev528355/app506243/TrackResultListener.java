package com.mivorio.dev528355.app506243;

import com.mivorio.dev528355.app506243.MetadataFetchTask.LoadCallback;

/**
 * Implementation of {@link LoadCallback} that passes the fetched metadata of a track on to the activity.
 *
 */
final class TrackResultListener implements LoadCallback {
	final Audio603742 owner;
	final AudioItem item;
	
	TrackResultListener(Audio603742 activity, AudioItem track) {
	    owner = activity;
	    item = track;
	}

	@Override
	public final void onLoaded(TrackMetadata result) {
	    Audio603742.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the URL on the activity. All other error codes are ignored.
		if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
			owner.lastBadHtml = url;
		}
	}
}
