/*
 * Runnable that dismisses dialog 3, fills the info fields from the item alone with artist, album,
 * year and comment left empty, marks the info as loaded and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603646$18 implements Runnable {
	final Audio603646 audio;
	final AudioItem item;

	Audio603646$18(Audio603646 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);

		Audio603646.access$4900(audio);
		Audio603646.access$5100(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = ""; 
		audio.infoYear = ""; 
		audio.infoComment = ""; 
		audio.infoDescription = item.description;

		Audio603646.access$4700(audio);
		
		audio.infoLoaded = true;
					
		audio.showDialog(2);
	}
}
