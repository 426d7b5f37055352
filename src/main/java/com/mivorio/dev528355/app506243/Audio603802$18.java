package com.mivorio.dev528355.app506243;

final class Audio603802$18 implements Runnable {
	final /* synthetic */ Audio603802 activity;
	final /* synthetic */ AudioItem val$audioItem;

	Audio603802$18(Audio603802 arg1, AudioItem arg2) {
		super();
		this.activity = arg1;
		this.val$audioItem = arg2;
	}

	@Override
	public void run() {
		this.activity.removeDialog(3);
		Audio603802.access$4900(this.activity);
		Audio603802.access$5100(this.activity);
		this.activity.trackInfoTitle = this.val$audioItem.title;
		// Cleared so no details from an earlier track appear in the dialog.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.val$audioItem.description;
		Audio603802.access$4700(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
