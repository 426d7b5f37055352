/*
 * Fills the track info fields from the audio item alone, leaving artist, album, year and comment
 * blank, and then shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio603737 audio;
    final AudioItem item;
    EmptyTrackInfoRunnable(Audio603737 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the pending request cleared before the fields are written and
        // dialog 2 is shown.
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.resetTrackInfoView();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoText();
        audio.trackInfoAvailable = true;
        audio.showDialog(2);
    }
}
