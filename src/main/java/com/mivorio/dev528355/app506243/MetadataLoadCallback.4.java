/*
 * Fills the owner's track-info fields when metadata arrives, using blank artist, album and year
 * when none came, then refreshes and focuses the info box and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class MetadataLoadCallback implements TrackInfoListener {
	private final AudioItem item;
	
	MetadataLoadCallback(Audio603816 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onMetadataLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.unregisterReceiver();
		owner.trackInfoTitle = item.title;
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist =	"";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast and description never come from the metadata; the description is taken from
		// the item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.updateItemInfoBox();
		owner.showingTrackInfo = true;
		owner.focusInfoBox();
			
		owner.showDialog(2);
	}
	
	private final Audio603816 owner;
}
