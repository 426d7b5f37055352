/*
 * Callback for arriving track details: it dismisses dialog 3, then fills the activity's info
 * fields from the item and the details, marks the info as loaded and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603646$17 implements TrackDetailsListener {
	final Audio603646 audio;
	final AudioItem item;

	Audio603646$17(Audio603646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackDetailsReady(final TrackDetails ti) {
		audio.removeDialog(3);

		Audio603646.access$4900(audio);
		audio.infoTitle = item.title;
		
		// Null details blank the artist, album and year rather than leaving values from an earlier
		// track in place.
		if(ti != null) {
			audio.infoArtist = ti.artist;
			audio.infoAlbum = ti.album;
			audio.infoYear = ti.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		
		audio.infoComment = ""; 
		audio.infoDescription = item.description;

		Audio603646.access$4700(audio);
		
		audio.infoLoaded = true;
		
		Audio603646.access$5100(audio);
					
		audio.showDialog(2);
	}
}
