/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast, after removing dialog 3.
 */
package com.mivorio.dev528355.app506243;

final class Audio603750$18
	implements Runnable
{
	final Audio603750 activity;
	final AudioItem item;
	
	Audio603750$18(Audio603750 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.resetTrackInfoFields();
		// Here applyTrackInfoMode runs before showingTrackInfo is set to true, the reverse of the
		// order in Audio603750$17.
		this.activity.applyTrackInfoMode();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoDisplay();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
