/*
 * Handles a finished track-info lookup for one item: closes dialog 3, replaces the activity's
 * track-info fields, refreshes the dialog views and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio603772 audio;
	final AudioItem item;

	TrackInfoLoadedListener(Audio603772 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;
		// A null result is not treated as an error: the dialog still opens, with blank artist,
		// album and year, and with the title and description taken from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Refresh views in TrackInfoDialog
		audio.refreshTrackInfoViews();

		audio.showingTrackInfo = true;

		// Show Track-Info Dialog
		audio.resetShowingTrackInfo();
		audio.showDialog(2);
	}
}
