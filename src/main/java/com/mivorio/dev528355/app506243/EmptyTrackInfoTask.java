/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * set to empty strings, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev528355.app506243;

final class EmptyTrackInfoTask
	implements Runnable {

	final Audio603692 owner;
	final AudioItem item;

	EmptyTrackInfoTask(Audio603692 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void run() {
		owner.removeDialog(3);
		owner.resetPendingTrackInfo();
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		// The flag is set only after every field has been filled.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
