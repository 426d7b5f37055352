package com.mivorio.dev528355.app506243;

/**
 * Shows the track info dialog with only the item's title and description when no track info is
 * available.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio603772 audio;
	final AudioItem item;

	TrackInfoFallbackTask(Audio603772 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		// Clear old data
		audio.clearTrackInfo();
		// The old values are cleared before new ones are set, so no field from the previous track
		// remains.
		audio.resetShowingTrackInfo();

		// Populate track info objects with fallback data
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Refresh views in TrackInfoDialog
		audio.refreshTrackInfoViews();

		audio.showingTrackInfo = true;

		// Show Track-Info Dialog
		audio.showDialog(2);
	}
}
