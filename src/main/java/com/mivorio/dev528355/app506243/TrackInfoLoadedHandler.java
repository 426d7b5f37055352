/*
 * Listener callback that, once track info arrives, replaces the owner's dialog 3 with dialog 2.
 * That dialog shows the item's title and description, plus artist, album and year from the result.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoLoadedHandler implements TrackInfoListener {
	final Audio603655 owner;
	final AudioItem item;
	
	TrackInfoLoadedHandler(Audio603655 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearPreviousTrackInfo();							
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.notifyTrackInfoChanged();
		owner.showDialog(2);
    }
}
