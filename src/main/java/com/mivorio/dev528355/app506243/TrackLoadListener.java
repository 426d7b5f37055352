package com.mivorio.dev528355.app506243;

/**
 * Connects a metadata fetch for one item back to the activity.
 */
final class TrackLoadListener implements TrackMetadataFetcher.LoadCallback
{
	final Audio603710 audio;
	final AudioItem item;

	TrackLoadListener(Audio603710 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	 @Override
	 public final void onLoaded(TrackMetadata result)
     {
         audio.onTrackMetadataLoaded(item, result);
     }

     @Override
     public final void onStatus(String url, int code)
     {
         // Only these two codes keep the URL in lastBadHtml; all other codes are ignored.
         if ((code == MetadataFetchTask.ERROR_PARSE) || (code == MetadataFetchTask.ERROR_READ))
         {
        	 audio.lastBadHtml = url;
         }
     }
}
