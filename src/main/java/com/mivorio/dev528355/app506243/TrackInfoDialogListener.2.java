/*
 * Fills track info from the fetched result and the item, then shows it in the owner's dialog.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoDialogListener implements TrackInfoListener
{
	final Audio603764               owner;
	final AudioItem                 item;
	
	TrackInfoDialogListener(
			Audio603764 outer,
			AudioItem item)
	{
		owner = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dismiss the loading dialog
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blank and the title
		// and description taken from the item.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.prepareTrackInfo();
		// Show the track info dialog
		owner.showDialog(2); 
	}
}
