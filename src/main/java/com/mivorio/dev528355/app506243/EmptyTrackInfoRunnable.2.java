/*
 * Shows the track info dialog for an item without fetched details: it drops dialog 3, clears and
 * prepares the dialog state, fills only title and description with the other fields blank,
 * refreshes the views and then shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio603796 activity;
	final AudioItem item;
	EmptyTrackInfoRunnable(Audio603796 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
