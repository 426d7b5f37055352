/*
 * Fills the activity's track-info fields from the item's title and description plus the received
 * info, then removes dialog 3 and shows dialog 2 with showingTrackInfo set to true.
 */
package com.mivorio.dev528355.app506243;

final class Audio603750$17
	implements TrackInfoListener
{
	final Audio603750 activity;
	final AudioItem item;
	
	Audio603750$17(Audio603750 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoFields();
        this.activity.trackInfoTitle = this.item.title;
        // resetTrackInfoFields has already run. A null trackInfo still sets artist, album and year
        // explicitly to empty strings, and the shoutcast field is always cleared.
        if (trackInfo != null)
        {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoDisplay();
        this.activity.showingTrackInfo = true;
        this.activity.applyTrackInfoMode();
        this.activity.showDialog(2);
    }
}
