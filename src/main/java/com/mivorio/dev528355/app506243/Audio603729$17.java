package com.mivorio.dev528355.app506243;

final class Audio603729$17 implements TrackInfoListener {
	final Audio603729 owner;
	final AudioItem item;

	Audio603729$17(final Audio603729 audio603729, final AudioItem audioitem) {
		owner = audio603729;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fetched details.
		owner.removeDialog(3);
		Audio603729.access$4900(owner);
		owner.trackInfoTitle = item.title;
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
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
