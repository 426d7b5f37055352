/*
 * Runnable that fills the owner's track-info fields from the audio item alone: title and
 * description come from the item, while artist, album, year and shoutcast are blanked. It then
 * refreshes the views and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoFallbackTask implements Runnable {
	final Audio603655 owner;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio603655 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPreviousTrackInfo();
		owner.notifyTrackInfoChanged();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;				
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
