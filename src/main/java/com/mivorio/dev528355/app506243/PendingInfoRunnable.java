/*
 * Shows the track info dialog straight away with only the item's title and description, after
 * clearing dialog 3 and any error dialog.
 */
package com.mivorio.dev528355.app506243;

final class PendingInfoRunnable implements Runnable {
	final Audio603819 activity;
	final AudioItem item;
	
	PendingInfoRunnable(Audio603819 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// The old timer is cleared before a new one is scheduled below.
		activity.nullTrackInfoTimer();
		activity.removeErrorDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.scheduleTrackInfoTimer();
		activity.showingTrackInfo = true;
		// track info dialog
		activity.showDialog(2);
	}
}
