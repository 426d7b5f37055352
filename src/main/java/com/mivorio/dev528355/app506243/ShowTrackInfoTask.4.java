/*
 * Fills an Audio603757 activity's track fields from an AudioItem's name and description, clearing
 * artist, album, genre and extra, then marks the info loaded and shows a dialog.
 */
package com.mivorio.dev528355.app506243;

final class ShowTrackInfoTask implements Runnable {

	final Audio603757 activity;
	final AudioItem item;

	ShowTrackInfoTask(final Audio603757 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio603757.access$4900(activity);
		Audio603757.access$5100(activity);
		activity.itemName = item.name;
		// Cleared rather than skipped so values from an earlier track don't carry over.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackExtra = "";
		activity.itemDescription = item.description;
		Audio603757.access$4700(activity);
		activity.infoLoaded = true;
		activity.showDialog(2);
	}

}
