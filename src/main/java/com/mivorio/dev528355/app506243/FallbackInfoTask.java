/*
 * Runnable that, when no fetched metadata is available, fills the owner's track-info fields from
 * the item alone, leaving the other fields blank, and swaps the progress dialog for the info
 * dialog.
 */
package com.mivorio.dev528355.app506243;

final class FallbackInfoTask implements Runnable
{
	FallbackInfoTask(
			Audio603721
		owner,
		
			AudioItem
		item
	)
	{
		this.owner = owner;
		this.item = item;
	}

	Audio603721 owner;
	AudioItem item;
	
	@Override
	public final void run()
	{
		// 3: track info progress dialog
		owner.removeDialog(3);
		
		owner.clearTrackInfo();
		
		// showData runs before the fields are filled here, whereas TrackInfoHandler calls it
		// afterwards.
		owner.showData();
		
		owner.trackInfoTitle = item.title;
		
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.showMetadataAlbumArt();
		
		owner.showingTrackInfo = true;
		
		// 2: track info display dialog
		owner.showDialog(2);
	}
}
