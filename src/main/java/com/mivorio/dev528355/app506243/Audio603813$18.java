/*
 * Shows dialog 2 for one track with only its title and description, blanking artist, album, year
 * and shoutcast.
 */
package com.mivorio.dev528355.app506243;

final class Audio603813$18 implements Runnable {
    final Audio603813 owner;
    final AudioItem track;

    Audio603813$18(Audio603813 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio603813.access$4900(owner);
        // Unlike the TrackInfoListener path, access$5100 runs here before the fields are set and
        // before showingTrackInfo becomes true.
        Audio603813.access$5100(owner);
        owner.trackInfoTitle = this.track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.track.description;
        Audio603813.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
