/*
 * Fills the activity's track info fields from one AudioItem and a loaded TrackInfo, then shows
 * dialog 2 after closing dialog 3; getCurrentTrackInfoLock is called before showingTrackInfo is
 * set.
 */
package com.mivorio.dev528355.app506243;

/**
 * Listens for track information
 */
final class Audio603788$17 implements TrackInfoListener {
	final Audio603788 audio;
	final AudioItem item;

	Audio603788$17(Audio603788 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);

		audio.onStopTrackInfo();
		audio.trackInfoTitle = item.title;

		// A null result still opens the dialog, with artist, album and year set to empty strings.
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

		audio.getCurrentTrackInfoLock();
		audio.showingTrackInfo = true;
		audio.onUpdateCurrentTrackInfo();
		audio.showDialog(2);
	}
}
