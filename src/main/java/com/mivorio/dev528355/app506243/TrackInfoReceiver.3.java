/*
 * Fills the activity's track info fields from a received TrackInfo and the item, using empty
 * artist, album and year when info is null, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

/**
 * Implementation of TrackInfoListener for receiving track information
 *  
 *
 */
final class TrackInfoReceiver implements TrackInfoListener {
	final Audio603790 activity;
	final AudioItem item;

	/**
	 * Create a TrackInfoReceiver
	 * @param activity
	 * @param item
	 */
	TrackInfoReceiver(Audio603790 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void onTrackInfoReceived(TrackInfo info) {
		activity.removeDialog(3);
		// Track list drawing stays off while these fields change, and is turned back on only just
		// before dialog 2 is shown.
		activity.disableTrackListDrawing();
		activity.trackInfoTitle = item.title;
		if (info != null) {							
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast ="";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.enableTrackListDrawing();
		activity.showDialog(2);
	}	
}
