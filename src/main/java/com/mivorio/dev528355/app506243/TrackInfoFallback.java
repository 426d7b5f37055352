/*
 * Runnable that shows track info without fetched details: it closes dialog 3, stops the fetch and
 * resets progress. It then fills the activity's fields with the track's title and description,
 * leaves the rest blank and opens dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoFallback implements Runnable
{
	final Audio603759 activity;
	final AudioItem track;
	
	TrackInfoFallback(final Audio603759 activity, final AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	
	@Override public final void run()
	{
		activity.removeDialog(3);
        activity.stopFetchingTrackInfo();
        
        activity.resetProgress();
        
        activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        
		activity.showTrackInfo();
        
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
