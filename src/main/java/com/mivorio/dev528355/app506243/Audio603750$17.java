package com.mivorio.dev528355.app506243;

/**
 * Shows track info for one item once it arrives.
 */
final class Audio603750$17
	implements TrackInfoListener
{
	final Audio603750 this$0;
	final AudioItem val$item;
	
	Audio603750$17(Audio603750 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}
	
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoFields();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo clears artist, album and year, so values from an earlier track do not
        // carry over.
        if (trackInfo != null)
        {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoDisplay();
        // The flag is set before applyTrackInfoMode runs. Audio603750$18 calls applyTrackInfoMode
        // before setting it.
        this.this$0.showingTrackInfo = true;
        this.this$0.applyTrackInfoMode();
        this.this$0.showDialog(2);
    }
}
