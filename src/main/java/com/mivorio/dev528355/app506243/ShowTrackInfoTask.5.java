/*
 * Fills owner's track-info fields from the AudioItem alone, leaving artist, album, genre and
 * comment empty, then sets showingTrackInfo and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev528355.app506243;

final class ShowTrackInfoTask implements Runnable {
    final Audio603768 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio603768 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio603768.access$4900(owner);
        Audio603768.access$5100(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio603768.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
