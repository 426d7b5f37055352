/*
 * Fills the track info fields for one item with only its title and description, leaving artist,
 * album, year and comment empty, then marks the info ready and shows dialog 2, as the TrackInfo
 * callback does when it receives null.
 */
package com.mivorio.dev528355.app506243;

final class Audio603716$18 implements Runnable {
    final AudioItem item;
    final Audio603716 audio;

    Audio603716$18(Audio603716 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.onTrackInfoRequestDone();
        // The button gets true when playback is stopped.
        this.audio.updatePlayButton(!this.audio.playbackController.isPlaying());
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
