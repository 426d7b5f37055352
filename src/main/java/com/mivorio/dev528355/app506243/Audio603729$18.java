/*
 * Shows dialog 2 for one audio item without loaded track info: after removing dialog 3, it takes
 * the title and description from the item and clears artist, album, year and comment.
 */
package com.mivorio.dev528355.app506243;

final class Audio603729$18 implements Runnable {
	final Audio603729 owner;
	final AudioItem item;

	Audio603729$18(final Audio603729 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio603729.access$4900(owner);
		Audio603729.access$5100(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audio603729.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
