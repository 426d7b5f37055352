/*
 * Receives fetched track info. It closes dialog 3, stops the loading timeout, fills the owner's
 * track-info fields from the item and the result, stores them and then shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603746$17 implements TrackInfoListener {

    Audio603746$17(Audio603746 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    final Audio603746                             owner;
    final AudioItem                               item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);
        owner.stopTrackInfoLoadingTimeout();

        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, because this path never supplies that field.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.storeFetchedTrackInfo();
        owner.showingTrackInfo = true;
        owner.dismissTrackInfoAtTrackChange();
        owner.showDialog(2);
    }
}
