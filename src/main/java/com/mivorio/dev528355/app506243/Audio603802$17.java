package com.mivorio.dev528355.app506243;

final class Audio603802$17 implements TrackInfoListener {
	final /* synthetic */ Audio603802 this$0;
	final /* synthetic */ AudioItem val$audioItem;

	Audio603802$17(Audio603802 arg1, AudioItem arg2) {
		super();
		this.this$0 = arg1;
		this.val$audioItem = arg2;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio603802.access$4900(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// A null trackInfo clears artist, album and year so values from a previously shown track
		// never carry over.
		if(trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		// Title and description always come from the audio item, and shoutcast is always cleared.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Audio603802.access$4700(this.this$0);
		// Set before showDialog(2) so the flag is already true when the dialog opens.
		this.this$0.showingTrackInfo = true;
		Audio603802.access$5100(this.this$0);
		this.this$0.showDialog(2);
	}
}
