package com.mivorio.dev528355.app506243;

/**
 * Listens to callback when track addition is finished. 
 */
final class TrackLoadedListener implements TrackInfoCallback {

	private final AudioItem item;
	private final Audio603787 owner;

	TrackLoadedListener(Audio603787 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) { // information about the track
		// dialog 3 is the loading dialog, dialog 2 shows the track info
		owner.removeDialog(3);

		Audio603787.access$4900(owner);

		owner.infoTitle = item.title;
		// Without track info, artist, album and genre are cleared so values from an earlier track
		// are not shown.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		// Comment and description never come from trackInfo.
		owner.infoComment = "";
		owner.infoDescription = item.description;

		Audio603787.access$4700(owner);
		// All info fields and the flag are set before showDialog(2), which shows them.
		owner.showingTrackInfo = true;

		Audio603787.access$5100(owner);
		owner.showDialog(2);
	}

}
