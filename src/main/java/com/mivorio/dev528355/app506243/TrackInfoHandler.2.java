/*
 * Listener that receives fetched track info, copies the item's title and description plus the
 * info's artist, album and year onto the owner, then closes the progress dialog and shows the info
 * dialog.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoHandler implements TrackInfoListener
{
	TrackInfoHandler(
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
	public final void onInfoReceived(
			TrackInfo
		trackInfo
	)
	{
		// 3: track info progress dialog
		owner.removeDialog(3);
		
		owner.clearTrackInfo();
		
		owner.trackInfoTitle = item.title;
		
		// A null trackInfo still shows the dialog, with artist, album and year left blank.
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
		
		owner.showMetadataAlbumArt();
		
		owner.showingTrackInfo = true;
		
		// The data is shown after all the fields are set, so the dialog opens with the new values.
		owner.showData();
		
		// 2: track info display dialog
		owner.showDialog(2);
	}
}
