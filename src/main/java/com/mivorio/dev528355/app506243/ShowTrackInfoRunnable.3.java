/*
 * Closes the loading dialog and shows the track info dialog for an item using only its title and
 * description, with artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev528355.app506243;

final class ShowTrackInfoRunnable
implements Runnable
{
	final AudioItem item;
	final Audio603725 audio;

	ShowTrackInfoRunnable(Audio603725 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void run() {
		// dialog 3: loading, dialog 2: track info
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.refreshTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Runs after every field is set and before showDialog(2), so the dialog is built from
		// these values.
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
