/*
 * Receives fetched track info for one AudioItem. It removes dialog 3, fills the activity's
 * trackInfo fields from the result and shows dialog 2, taking the title and description from the
 * item itself.
 */
package com.mivorio.dev528355.app506243;

final class Audio603744$17 implements TrackInfoListener {
    Audio603744$17(Audio603744 activity, AudioItem trackItem) {
        outer = activity;
        this.trackItem = trackItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfoObject) {
        outer.removeDialog(3);
        Audio603744.access$4900(outer);
        outer.trackInfoTitle = trackItem.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackInfoObject != null) {
            outer.trackInfoArtist = trackInfoObject.artist;
            outer.trackInfoAlbum = trackInfoObject.album;
            outer.trackInfoYear = trackInfoObject.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = trackItem.description;
        Audio603744.access$4700(outer);
        outer.showingTrackInfo = true;
        Audio603744.access$5100(outer);
        outer.showDialog(2);
    }

    final Audio603744 outer;
    final AudioItem trackItem;
}
