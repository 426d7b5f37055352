/*
 * Receives track info for an item and shows it: removes dialog 3, clears the info fields, fills
 * title and description from the item and artist, album and year from the result, prepares the
 * dialog and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603683TrackInfoListener implements TrackInfoListener {
	final Audio603683 audio;
	final AudioItem item;
	
	Audio603683TrackInfoListener(Audio603683 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result yields empty strings rather than nulls, so the dialog gets the same field
		// values as the item-only path in Audio603683InfoRunnable.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepareTrackInfoDialog();
		audio.trackInfoShowing = true;
		audio.resetTrackInfoState();
		audio.showDialog(2);
	}
}
