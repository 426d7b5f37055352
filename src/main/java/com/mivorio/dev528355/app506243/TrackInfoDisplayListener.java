/*
 * Copies a TrackInfo result into the owner's track-info fields, taking title and description from
 * the item and artist, album and year from ti, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoDisplayListener
	implements TrackInfoListener {

	final Audio603692 owner;
	final AudioItem item;

	TrackInfoDisplayListener(Audio603692 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.resetPendingTrackInfo();
		owner.trackInfoTitle = this.item.title;
		if (ti != null) {
			// transfer TrackInfo fields to Audio603692 fields
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}

}
