/*
 * Fills the activity's track fields from a loaded TrackInfo and the chosen AudioItem. It then
 * refreshes the display, marks the info ready, starts the metadata load and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603686$17 implements TrackInfoListener {
    final Audio603686 audio;

    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.showPlayerNotification();
        audio.trackPath = item.path;
        // A null result still completes the same flow, only with blank artist, title and album.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackTitle = trackInfo.title;
            audio.trackAlbum = trackInfo.album;
        } else {
            audio.trackArtist = "";
            audio.trackTitle = "";
            audio.trackAlbum = "";
        }
        audio.trackComment = "";
        audio.trackName = item.name;
        audio.refreshTrackInfo();
        audio.trackInfoReady = true;
        audio.loadTrackMetadata();
        audio.showDialog(2);
    }

    Audio603686$17(Audio603686 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }
}
