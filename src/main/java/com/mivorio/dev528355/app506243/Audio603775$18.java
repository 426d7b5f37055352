/*
 * Fallback that opens dialog 2 without a track info lookup: it closes dialog 3, takes the title
 * and description from the item and leaves the other track info fields empty.
 */
package com.mivorio.dev528355.app506243;

final class Audio603775$18 implements Runnable {

    Audio603775$18(Audio603775 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    final Audio603775 owner;
    final AudioItem item;
    @Override // java.lang.Runnable
    public final void run()
    {
        owner.removeDialog(3);
        Audio603775.access$4900(owner);
        // Unlike the listener in Audio603775$17, this calls access$5100 before the fields are
        // filled.
        Audio603775.access$5100(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio603775.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
