package com.mivorio.dev528355.app506243;

final class TrackMetadataCallback implements TrackMetadataLoader.LoadCallback
{
	final Audio603764            owner;
	final AudioItem              item;
	
	TrackMetadataCallback(
			Audio603764 outer,
			AudioItem item_)
	{
		owner = outer;
		item = item_;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the URL for a retry. Other errors are dropped silently.
		boolean canRetry = (errorCode==-3 || errorCode==-1);
		if (canRetry)
		{
			owner.lastInfoUrl = url;
		}
	}	
}
