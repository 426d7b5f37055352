/*
 * Fallback that shows dialog 2 with only the item's title and description, blanking the other
 * track-info fields. It follows the same steps as the track-info listener, but access$5100 runs
 * before the fields are set.
 */
package com.mivorio.dev528355.app506243;

final class Audio603802$18 implements Runnable {
	final Audio603802 activity;
	final AudioItem audioItem;

	Audio603802$18(Audio603802 activity, AudioItem audioItem) {
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run() {
		this.activity.removeDialog(3);
		Audio603802.access$4900(this.activity);
		Audio603802.access$5100(this.activity);
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		Audio603802.access$4700(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
