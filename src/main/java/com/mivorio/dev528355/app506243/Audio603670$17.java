package com.mivorio.dev528355.app506243;

/**
 * Fills the track-info fields from the result, then swaps dialog 3 for dialog 2.
 */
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
        final Audio603670 activity = this.audio;
        final AudioItem listItem = this.item;
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = listItem.title;
        // A null result blanks artist, album and year instead of keeping stale values.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blank on this path, whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = listItem.description;
        // Fields are assigned before the views refresh, and showingTrackInfo is set before the
        // layout update reads it.
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoLayout();
        activity.showDialog(2);
    }
}
