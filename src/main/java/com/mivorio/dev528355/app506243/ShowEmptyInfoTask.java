/*
 * Runnable that shows the track-info dialog from the item alone: it removes dialog 3, copies the
 * title and description, blanks the other fields, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class ShowEmptyInfoTask implements Runnable {
	final Audio603713 activity;
	final AudioItem item;

	ShowEmptyInfoTask(final Audio603713 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		//remove dialog
		activity.removeDialog(3);

		//update views
		activity.trackInfoTitle = item.title;
		// Blanked so values from a previously shown track do not appear.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		//show
		activity.showingTrackInfo = true;

		//show track info dialog
		activity.showDialog(2);
	}
};
