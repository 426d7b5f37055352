package com.mivorio.dev528355.app506243;

final class Audio603802$18 implements Runnable {
	final /* synthetic */ Audio603802 this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audio603802$18(Audio603802 arg1, AudioItem arg2) {
		super();
		this.this$0 = arg1;
		this.val$audioItem = arg2;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		Audio603802.access$4900(this.this$0);
		Audio603802.access$5100(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// Cleared so no details from an earlier track appear in the dialog.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio603802.access$4700(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
