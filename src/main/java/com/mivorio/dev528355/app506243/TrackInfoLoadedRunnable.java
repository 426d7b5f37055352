/*
 * Runnable that dismisses dialog 3 and refreshes the track view before filling in the fields. It
 * sets title and URL from item and empties artist, album, genre and description. It then marks
 * info loaded and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoLoadedRunnable implements Runnable {
	final Audio603661 audio;
	final AudioItem item;
	
	TrackInfoLoadedRunnable(Audio603661 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio603661.clearTrackInfoDialog(audio);
		Audio603661.refreshTrackView(audio);
		audio.trackTitle = item.title;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.description = "";
		audio.trackUrl = item.url;
		Audio603661.updateTrackDisplay(audio);
		audio.infoLoaded = true;
		audio.showDialog(2);
	}
}
