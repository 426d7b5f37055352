/*
 * Fills the owner's track-info fields when track info arrives for one track, then swaps dialog 3
 * for dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603813$17 implements TrackInfoListener {
    final Audio603813 owner;
    final AudioItem track;

    Audio603813$17(Audio603813 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio603813.access$4900(owner);
        owner.trackInfoTitle = this.track.title;
        // Title and description always come from the track; with null trackInfo, artist, album and
        // year become empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, whether trackInfo is null or not.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.track.description;
        Audio603813.access$4700(owner);
        // Set before access$5100 and showDialog(2) run.
        owner.showingTrackInfo = true;
        Audio603813.access$5100(owner);
        owner.showDialog(2);
    }
}
