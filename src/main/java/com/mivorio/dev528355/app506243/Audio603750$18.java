package com.mivorio.dev528355.app506243;

/**
 * Fallback that shows only the item's title and description, with every metadata field empty.
 */
final class Audio603750$18
	implements Runnable
{
	final Audio603750 this$0;
	final AudioItem val$item;
	
	Audio603750$18(Audio603750 activity, AudioItem item)
	{
		this$0 = activity;
		val$item = item;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoFields();
		// Runs while showingTrackInfo has not yet been set to true here.
		this.this$0.applyTrackInfoMode();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoDisplay();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
