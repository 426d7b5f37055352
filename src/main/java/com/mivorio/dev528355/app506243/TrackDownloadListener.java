package com.mivorio.dev528355.app506243;

/**
 * Hands metadata fetched for one track back to the activity.
 */
final class TrackDownloadListener implements MetadataFetchTask.LoadCallback
{
	private final Audio603759 activity;
	private final AudioItem track;
	
	TrackDownloadListener(final Audio603759 activity, final AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}

	@Override public final void onLoaded(final TrackMetadata metadata)
	{
		activity.onTrackInfoLoaded(track, metadata);
	}

	@Override public final void onError(final String url, final int code)
	{
		// Only these two error codes keep the URL in lastBadHtml; other errors are ignored.
		if ((code == MetadataFetchTask.ERROR_PARSE) || (code == MetadataFetchTask.ERROR_READ))
		{
			activity.lastBadHtml = url;
		}
	}
}
