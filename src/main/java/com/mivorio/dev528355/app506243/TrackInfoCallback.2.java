/*
 * Copies track details into an Audio603757 activity, taking name and description from the
 * AudioItem and artist, album and genre from the TrackInfo, then flags the info loaded and shows a
 * dialog.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio603757 activity;
	final AudioItem item;

	TrackInfoCallback(final Audio603757 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		Audio603757.access$4900(activity);
		activity.itemName = item.name;
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackGenre = info.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackExtra = "";
		activity.itemDescription = item.description;
		Audio603757.access$4700(activity);
		activity.infoLoaded = true;
		Audio603757.access$5100(activity);
		activity.showDialog(2);
	}

}
