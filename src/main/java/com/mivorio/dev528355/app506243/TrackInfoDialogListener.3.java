/*
 * Takes a track-info lookup result and fills the Audio603782 track-info fields from it, using
 * blank artist, album and year when the result is null. It then applies the text, resets the
 * track-info state and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoDialogListener implements TrackInfoListener {

    final Audio603782 outer;
    final AudioItem item;

    TrackInfoDialogListener(Audio603782 ctx, AudioItem item) {
        this.outer = ctx;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(3);
        outer.clearTrackInfoViews();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the item's title and description.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoText();
        outer.showingTrackInfo = true;
        outer.resetTrackInfoState();
        outer.showDialog(2);
    }
}
