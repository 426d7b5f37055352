/*
 * Receives the track info for one AudioItem and shows it on Audio603802. It removes dialog 3,
 * fills the activity's trackInfo fields from the result, or with blanks when the result is null,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603802$17 implements TrackInfoListener {
	final Audio603802 activity;
	final AudioItem audioItem;

	Audio603802$17(Audio603802 activity, AudioItem audioItem) {
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		Audio603802.access$4900(this.activity);
		this.activity.trackInfoTitle = this.audioItem.title;
		// A null result blanks artist, album and year so that values from an earlier track are not
		// shown.
		if(trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared, whatever the result.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		Audio603802.access$4700(this.activity);
		this.activity.showingTrackInfo = true;
		Audio603802.access$5100(this.activity);
		this.activity.showDialog(2);
	}
}
