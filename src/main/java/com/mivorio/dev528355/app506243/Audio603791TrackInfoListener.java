/*
 * Callback that turns a TrackInfo result into the owner's track info dialog: title and description
 * always come from the item, while artist, album and year come from info, or are blank when info
 * is null, before dialog 2 is shown.
 */
package com.mivorio.dev528355.app506243;

final class Audio603791TrackInfoListener implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.stopLoadingTimer();
		owner.trackInfoTitle = item.title;

		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.fillTrackInfoDialog();

		owner.showingTrackInfo = true;
		owner.clearCancelled();

		owner.showDialog(2);
	}

	Audio603791TrackInfoListener(final Audio603791 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio603791 owner;
	private final AudioItem item;
}
