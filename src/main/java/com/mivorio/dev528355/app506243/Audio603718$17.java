/*
 * Handles track info for an item by closing dialog 3, filling the owner's info fields from the
 * item and the info, marking them ready and showing dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603718$17 implements TrackInfoListener {
	
	final Audio603718 owner;
	final AudioItem item;
	
	Audio603718$17(final Audio603718 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.owner.removeDialog(3);
		
		Audio603718.access$4900(this.owner);
		
		this.owner.infoTitle = this.item.title;	
		// A null info still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			this.owner.infoArtist = info.artist;
			this.owner.infoAlbum = info.album;
			this.owner.infoYear = info.year;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoYear = "";
		}
		this.owner.infoComment = "";
		this.owner.infoDescription = this.item.description;
		
		Audio603718.access$4700(this.owner);
		this.owner.infoReady = true;	
		
		Audio603718.access$5100(this.owner);

	    this.owner.showDialog(2);
	}
}
