/*
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blanked, and dialog 3 is removed before dialog 2 opens.
 */
package com.mivorio.dev528355.app506243;

/**
 * Class com.mivorio.dev528355.app506243.Audio603741$18
 */
final class Audio603741$18 implements Runnable {

	final Audio603741 audio;
	final AudioItem item;

	Audio603741$18(Audio603741 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio603741.resetTrackInfoViews(audio);
		Audio603741.updateTrackInfoViews(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio603741.prepareTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
