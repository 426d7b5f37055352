/*
 * Shows the track info dialog for an item using only its title and description: removes dialog 3,
 * clears and resets the info state, blanks artist, album, year and shoutcast, fills the dialog,
 * then shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603683InfoRunnable implements Runnable {
	final Audio603683 audio;
	final AudioItem item;

	Audio603683InfoRunnable(Audio603683 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
