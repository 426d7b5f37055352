/*
 * Fills the owner's track-info fields from the item's title and description, blanks the rest,
 * refreshes the views, marks track info as showing, then opens the dialog.
 */
package com.mivorio.dev528355.app506243;

final class ShowTrackInfoRunnable
	implements Runnable
{
	final Audio603764	owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(
			Audio603764 owner,
			AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dismiss the loading dialog
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// Show the track info dialog
		owner.showDialog(2);
	}
}
