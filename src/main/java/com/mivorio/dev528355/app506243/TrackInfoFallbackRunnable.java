/*
 * Shows dialog 2 with only the item's title and description, and with artist, album, year and
 * shoutcast left empty. Unlike TrackInfoDialogListener, it resets the track-info state before
 * filling the fields rather than after.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio603782 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio603782 ctx, AudioItem item) {
        this.outer = ctx;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoViews();
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
