/*
 * Shows dialog 2 for an AudioItem using only its title and description. It clears artist, album,
 * year and shoutcast to empty strings, after removing dialog 3.
 */
package com.mivorio.dev528355.app506243;

final class Audio603744$18 implements Runnable {
    Audio603744$18(Audio603744 activity, AudioItem trackItem) {
        outer = activity;
        this.trackItem = trackItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio603744.access$4900(outer);
        Audio603744.access$5100(outer);
        outer.trackInfoTitle = trackItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = trackItem.description;
        Audio603744.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio603744 outer;
    final AudioItem trackItem;
}
