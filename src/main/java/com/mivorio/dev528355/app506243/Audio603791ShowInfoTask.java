/*
 * Runnable that shows dialog 2 with only the item's title and description: it removes dialog 3,
 * stops the loading timer, clears the cancel state, blanks artist, album, year and Shoutcast, then
 * fills and shows the dialog.
 */
package com.mivorio.dev528355.app506243;

final class Audio603791ShowInfoTask implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopLoadingTimer();
		owner.clearCancelled();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio603791ShowInfoTask(final Audio603791 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio603791 owner;
	private final AudioItem item;
}
