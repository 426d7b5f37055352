/*
 * Receives fetched track info, closes the loading dialog, fills the track info fields from the
 * item and the result, and then shows the track info dialog.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoLoadedListener
implements TrackInfoListener
{
	final AudioItem item;
	final Audio603725 audio;

	TrackInfoLoadedListener(Audio603725 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// dialog 3: loading, dialog 2: track info
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// When info is null, artist, album and year are set to empty strings rather than null, and
		// only the item's title and description are shown.
		if (info != null) {
			audio.trackInfoArtist   = info.artist;
			audio.trackInfoAlbum    = info.album;
			audio.trackInfoYear     = info.year;
		} else {
			audio.trackInfoArtist   = "";
			audio.trackInfoAlbum    = "";
			audio.trackInfoYear     = "";
		}
		audio.trackInfoShoutcast    = "";
		audio.trackInfoDescription =   item.description;
		audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfo();
		audio.showDialog(2);
	}

}
