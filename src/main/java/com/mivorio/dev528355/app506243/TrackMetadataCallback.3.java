package com.mivorio.dev528355.app506243;

final class TrackMetadataCallback implements TrackMetadataLoader.LoadCallback
{
	final Audio603764            owner;
	final AudioItem              item;
	
	TrackMetadataCallback(
			Audio603764 outer,
			AudioItem item)
	{
		owner = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only parse and read errors keep the URL for a retry. Other errors are dropped silently.
		boolean canRetry = (errorCode==MetadataFetchTask.ERROR_PARSE || errorCode==MetadataFetchTask.ERROR_READ);
		if (canRetry)
		{
			owner.lastInfoUrl = url;
		}
	}	
}
