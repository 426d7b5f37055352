/*
 * Callback from a metadata fetch that passes loaded metadata and its item to the owner.
 */
package com.mivorio.dev528355.app506243;

final class MetadataCallback implements MetadataFetchTask.LoadCallback
{
	MetadataCallback(
			Audio603721
		owner,
		AudioItem
		item
	)
	{
		this.owner = owner;
		
		this.item = item;
	}

	Audio603721 owner;
	AudioItem item;

	@Override
	public final void onLoaded(
			TrackMetadata
		metadata
	)
	{
		owner.handleTrackMetadata(item, metadata);
	}	
		
	@Override
	public final void onError(
			String
		badHtml,
		
			int
		errorId
	)
	{				
		// Only error IDs -1 and -3 keep the returned HTML on the owner; other errors are ignored.
		if (errorId == -3 || errorId == -1)
		{
			owner.lastBadHtml = badHtml;
		}
	}	
}
