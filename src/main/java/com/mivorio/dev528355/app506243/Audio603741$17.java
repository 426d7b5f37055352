/*
 * Fills the activity's track-info fields once track info arrives, with blanks for artist, album
 * and year when it is null. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

/**
 * Class com.mivorio.dev528355.app506243.Audio603741$17
 */
final class Audio603741$17 implements TrackInfoListener {

	final Audio603741 audio;
	final AudioItem item;
	
	Audio603741$17(Audio603741 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		Audio603741.resetTrackInfoViews(audio);
		audio.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, showing only the item's title and description.
		if(trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio603741.prepareTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		Audio603741.updateTrackInfoViews(audio);
		audio.showDialog(2);
	}

}
