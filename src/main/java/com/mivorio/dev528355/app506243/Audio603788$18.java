/*
 * Shows track details with no lookup result: closes dialog 3, fills title and description from the
 * item, blanks every other track info field, then shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603788$18 implements Runnable {
	final Audio603788 audio;
	final AudioItem item;

	Audio603788$18(Audio603788 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		audio.onStopTrackInfo();

		audio.onUpdateCurrentTrackInfo();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.getCurrentTrackInfoLock();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
