/*
 * Shows dialog 2 for an item with only its title and description, blanking the other track-info
 * fields, after removing dialog 3 and unregistering the owner's receiver.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoDialogRunnable implements Runnable {
	private final AudioItem item;
	
	TrackInfoDialogRunnable(Audio603816 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.unregisterReceiver();
		// Focus comes before the fields are filled here.
		owner.focusInfoBox();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateItemInfoBox();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
	private final Audio603816 owner;
}
