/*
 * Shows track info using only the list item's title and description: it closes dialog 3, resets
 * the fields, blanks artist, album, year and shoutcast, refreshes the views and opens dialog 2.
 * Unlike the TrackInfo callback, it updates the layout before showingTrackInfo is set.
 */
package com.mivorio.dev528355.app506243;

final class Audio603670$18 implements Runnable {
    final Audio603670 audio;
    final AudioItem   item;
    
    Audio603670$18(final Audio603670 activity, final AudioItem listItem)
    {
        super();
        this.audio = activity;
        this.item = listItem;
    }
    
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.updateTrackInfoLayout();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
