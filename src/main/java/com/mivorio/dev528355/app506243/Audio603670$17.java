/*
 * Callback that fills the activity's track-info fields and shows the info dialog. It closes dialog
 * 3 and takes the title and description from the list item. Artist, album and year come from
 * trackInfo, or are empty when it is null, and the shoutcast field is always cleared. The views
 * are refreshed and showingTrackInfo is set before updateTrackInfoLayout runs and dialog 2 opens.
 */
package com.mivorio.dev528355.app506243;

final class Audio603670$17 implements TrackInfoCallback {
    final Audio603670 audio;
    final AudioItem item;
    
    Audio603670$17(final Audio603670 activity, final AudioItem listItem)
    {
        super();
        this.audio = activity;
        this.item = listItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoLayout();
        audio.showDialog(2);
    }
}
