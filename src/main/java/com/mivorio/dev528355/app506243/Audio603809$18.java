/*
 * Shows the track information dialog for one item with only its title and description filled.
 * Artist, album, year and the other field are set empty before the dialog is shown.
 */
package com.mivorio.dev528355.app506243;

final class Audio603809$18 implements Runnable {
	final Audio603809 owner;
	private final AudioItem item;

	Audio603809$18(Audio603809 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
