/*
 * Receives fetched track info for an item, closes dialog 3, fills the activity's fields with
 * artist, album and year (blanks when trackInfo is null) plus the item's title and description,
 * then refreshes and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoFetchListener implements TrackInfoListener {
	final Audio603796 activity;
	final AudioItem item;
	TrackInfoFetchListener(Audio603796 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

		activity.resetTrackInfoState();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";				
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
