package com.mivorio.dev528355.app506243;

/**
 * Finishes adding track after loading is complete
 */
final class TrackLoadedRunnable implements Runnable {

	private final Audio603787 owner;
	private final AudioItem item;

	TrackLoadedRunnable(Audio603787 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3 is the loading dialog, dialog 2 shows the track info
		owner.removeDialog(3);

		Audio603787.access$4900(owner);

		Audio603787.access$5100(owner);
		owner.infoTitle = item.title;
		// Same display as TrackLoadedListener with no track info. Fields are cleared so values
		// from an earlier track are not shown.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;

		Audio603787.access$4700(owner);
		owner.showingTrackInfo = true;
		// Shown only after every info field is set.
		owner.showDialog(2);
	}

}
