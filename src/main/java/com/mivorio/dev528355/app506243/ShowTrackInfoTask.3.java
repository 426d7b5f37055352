/*
 * Fills the track-info fields of audio from item alone and then shows dialog 2. Artist, album,
 * year and shoutcast are left empty, since no lookup result is used here.
 */
package com.mivorio.dev528355.app506243;

final class ShowTrackInfoTask implements Runnable
{
	final Audio603710 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio603710 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	 @Override
     public final void run()
     {
         audio.removeDialog(3);
         audio.cancelTrackInfoLookup();
         audio.prepareTrackInfoDialog();

         // Every trackInfo field is reassigned here, so none keeps a value from an earlier track.
         audio.trackInfoTitle   = item.title;
         audio.trackInfoArtist  = "";
         audio.trackInfoAlbum   = "";
         audio.trackInfoYear    = "";
         audio.trackInfoShoutcast= "";
         audio.trackInfoDescription= item.description;
         audio.updateTrackInfoViews();
         audio.showingTrackInfo = true;
         audio.showDialog(2);
     }
}
