/*
 * Fills the owning Audio603794's track fields from the received TrackInfo and the AudioItem, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev528355.app506243;

/**
 * Shows the track info dialog with the retrieved track information.
 */
final class TrackInfoHandler implements TrackInfoListener {

    final Audio603794 audio;
    final AudioItem item;

    TrackInfoHandler(Audio603794 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio603794.access$4900(audio);
        audio.trackTitle = item.title;
        // A null result clears artist, album and genre so no values from an earlier track remain.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio603794.access$4700(audio);
        // Set before showDialog(2) so the dialog is built with the filled-in fields.
        audio.trackInfoAvailable = true;
        Audio603794.access$5100(audio);
        audio.showDialog(2);
    }
}
