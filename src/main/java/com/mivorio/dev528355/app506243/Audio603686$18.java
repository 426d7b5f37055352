/*
 * Runnable that finishes track selection without track info. It dismisses dialog 3, shows the
 * notification, keeps only the item's path and name, and blanks the other text fields.
 */
package com.mivorio.dev528355.app506243;

final class Audio603686$18 implements Runnable {
    final Audio603686 audio;

    final AudioItem item;

    Audio603686$18(Audio603686 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.showPlayerNotification();
        // Unlike the TrackInfo listener, this starts the metadata load before the track fields and
        // ready flag are set.
        audio.loadTrackMetadata();
        audio.trackPath = item.path;
        audio.trackArtist = "";
        audio.trackTitle = "";
        audio.trackAlbum = "";
        audio.trackComment = "";
        audio.trackName = item.name;
        audio.refreshTrackInfo();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
