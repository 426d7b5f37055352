/*
 * Replaces dialog 3 with dialog 2 showing only the item's title and description, clearing artist,
 * album, genre and comment.
 */
package com.mivorio.dev528355.app506243;

/**
 * Shows the track info dialog without retrieved track details.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio603794 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio603794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio603794.access$4900(audio);
        Audio603794.access$5100(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio603794.access$4700(audio);
        // Set before showDialog(2) so the dialog is built with these values.
        audio.trackInfoAvailable = true;
        audio.showDialog(2);
    }
}
