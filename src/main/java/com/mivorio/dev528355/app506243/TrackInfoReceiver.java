/*
 * Receives a track-info lookup result for item and stops the lookup. It copies artist, album and
 * year into audio, using empty strings when info is null, and then shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoReceiver implements TrackInfoListener
{
	final Audio603710 audio;
	final AudioItem item;

	TrackInfoReceiver(Audio603710 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

     @Override
     public final void onTrackInfo(TrackInfo info)
     {
         audio.removeDialog(3);
         audio.cancelTrackInfoLookup();

         audio.trackInfoTitle = item.title;
         // A null info still shows the dialog, with only title and description filled from item.
         if (info != null)
         {
        	 audio.trackInfoArtist = info.artist;
         	 audio.trackInfoAlbum = info.album;
         	 audio.trackInfoYear = info.year;
         }
         else
         {
        	 audio.trackInfoArtist = "";
         	 audio.trackInfoAlbum = "";
            audio.trackInfoYear    = "";
         }
         audio.trackInfoShoutcast  = "";
         audio.trackInfoDescription= item.description;
         audio.updateTrackInfoViews();

         audio.showingTrackInfo    = true;
         audio.prepareTrackInfoDialog();
         audio.showDialog(2);
     }
}
