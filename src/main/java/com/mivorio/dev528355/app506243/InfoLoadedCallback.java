/*
 * Fills the activity's track-info fields from the item and the loaded TrackInfo, restarts the info
 * timer and opens the track info dialog.
 */
package com.mivorio.dev528355.app506243;

final class InfoLoadedCallback implements TrackInfoListener {
	final Audio603819 activity;
	final AudioItem item;
	
	InfoLoadedCallback(Audio603819 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.nullTrackInfoTimer();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			// Without a TrackInfo these fields are blanked, so values left from an earlier track
			// are not shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scheduleTrackInfoTimer();
		activity.showingTrackInfo = true;
		activity.removeErrorDialog();
		// track info dialog
		activity.showDialog(2);
	}
}
