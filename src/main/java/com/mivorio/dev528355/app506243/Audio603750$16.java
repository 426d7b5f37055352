/*
 * Passes a metadata load for one AudioItem back to the Audio603750 activity. A result goes to
 * showTrackInfo together with that item, while an error can only update lastBadHtml.
 */
package com.mivorio.dev528355.app506243;

final class Audio603750$16
	implements TrackMetadataLoader.LoadCallback
{
	final Audio603750 activity;
	final AudioItem item;
	
	Audio603750$16(Audio603750 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackMetadata metadata)
	{
		this.activity.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		// Only parse and read errors keep the URL. All other codes are ignored.
		switch(errorCode)
		{
		default:
			break;
		case MetadataFetchTask.ERROR_PARSE:
		case MetadataFetchTask.ERROR_READ:
	        this.activity.lastBadHtml = url;
			break;
		}
	}
}
