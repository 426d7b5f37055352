/*
 * Resets the owner's track info and fills it from the item alone, with its title and description
 * and empty artist, album, year and shoutcast fields. It then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev528355.app506243;

/**
 * Shows the track info dialog for a track using only the track's own title and description.
 *
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio603742 owner;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio603742 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio603742.clearTrackInfo(owner);
        Audio603742.updateTrackInfoViews(owner);

        owner.trackInfoTitle = item.title;
        // These are empty strings rather than null, so the dialog can show them without null
        // checks.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio603742.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
