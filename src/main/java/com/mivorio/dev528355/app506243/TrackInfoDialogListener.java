/*
 * Runs when track info arrives. It closes dialog 3, resets the owner's track info, fills it from
 * the item's title and description and from any artist, album and year in the result, refreshes
 * the views and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

/**
 * Implementation of {@link TrackInfoListener} that shows the track info dialog.
 *
 */
final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio603742 owner;
	final AudioItem item;
	
	TrackInfoDialogListener(Audio603742 owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
	    owner.removeDialog(3);
	    Audio603742.clearTrackInfo(owner);

	    owner.trackInfoTitle = item.title;
	    // A null result still shows the dialog, with the item's title and description and empty
	    // artist, album and year.
	    if (info != null) {
	        owner.trackInfoArtist = info.artist;
	        owner.trackInfoAlbum = info.album;
	        owner.trackInfoYear = info.year;
	    } else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	    }
	    owner.trackInfoShoutcast = "";
	    owner.trackInfoDescription = item.description;
	    Audio603742.prepareTrackInfo(owner);
	    owner.showingTrackInfo = true;
	    Audio603742.updateTrackInfoViews(owner);
	    owner.showDialog(2);
	}
}
