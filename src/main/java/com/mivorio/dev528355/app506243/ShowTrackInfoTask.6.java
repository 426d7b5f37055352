package com.mivorio.dev528355.app506243;

/**
 * Task for showing track info (when there's no info to load)
 * 
 *
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio603790 activity;
	final AudioItem item;

	/**
	 * Create a track info task
	 * 
	 * @param activity
	 * @param item
	 */
	ShowTrackInfoTask(Audio603790 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Drawing is switched off and on again, as in TrackInfoReceiver.
		activity.disableTrackListDrawing();
		activity.enableTrackListDrawing();
		// The fields are set as TrackInfoReceiver sets them when info is null, so the dialog shows
		// only title and description.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfoDialog();
		// This flag is set before showDialog, in the same order as TrackInfoReceiver.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}	
}
