/*
 * Callback that brings fetched info for one track into the activity: it closes dialog 3 and stops
 * the fetch, then copies the track's title and description plus the info's artist, album and year
 * into the activity's fields. Finally it shows them, resets progress and opens dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoReceiver implements TrackInfoListener
{
	private final Audio603759 activity;
	private final AudioItem track;
	
	TrackInfoReceiver(final Audio603759 activity, final AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}

	@Override public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
        activity.stopFetchingTrackInfo();
        
        activity.trackInfoTitle = track.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        
		activity.showTrackInfo();
        
        activity.showingTrackInfo = true;
        activity.resetProgress();
        
        activity.showDialog(2);
	}
}
