/*
 * Shows the item's own title and description when no fetched info is used, with every other
 * track-info field left empty, and then opens dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603746$18 implements Runnable {

    Audio603746$18(Audio603746 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    final Audio603746                             owner;
    final AudioItem                               item;

    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.stopTrackInfoLoadingTimeout();
        // This is called before the fields are filled, unlike the info-listener path, which calls
        // it after storing.
        owner.dismissTrackInfoAtTrackChange();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.storeFetchedTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
