/*
 * Fills owner's info fields for one AudioItem: title and description come from the item, artist,
 * album and genre from the details (or empty strings when the details are null), and the comment
 * is always empty. It then sets showingTrackInfo and shows dialog 2, after first removing dialog
 * 3.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoHandler implements TrackDetailsListener {
    final Audio603768 owner;
    final AudioItem item;

    TrackInfoHandler(Audio603768 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        owner.removeDialog(3);
        Audio603768.access$4900(owner);
        owner.infoTitle = item.title;
        if (trackDetails != null) {
            owner.infoArtist = trackDetails.artist;
            owner.infoAlbum = trackDetails.album;
            owner.infoGenre = trackDetails.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio603768.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio603768.access$5100(owner);
        owner.showDialog(2);
    }
}
