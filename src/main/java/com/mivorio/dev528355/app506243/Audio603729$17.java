/*
 * Shows track details for one audio item on the owning activity once its track info has loaded. It
 * removes dialog 3 and fills the owner's track info fields, using empty artist, album and year
 * when the result is null. It then shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603729$17 implements TrackInfoListener {
	final Audio603729 owner;
	final AudioItem item;

	Audio603729$17(final Audio603729 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio603729.access$4900(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		Audio603729.access$4700(owner);
		owner.showingTrackInfo = true;
		Audio603729.access$5100(owner);
		owner.showDialog(2);
	}
}
