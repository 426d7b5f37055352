/*
 * Track-info listener that removes dialog 3, fills the activity's fields from the item and the
 * returned info, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio603713 activity;
	final AudioItem item;

	TrackInfoCallback(final Audio603713 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		//remove progress dialog
		activity.removeDialog(3);

		//update views
		activity.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year blank; the shoutcast
		// field is cleared in both cases.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		//show
		activity.showingTrackInfo = true;

		//show track info dialog
		activity.showDialog(2);
	}
};
