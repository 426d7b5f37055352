/*
 * Receives a TrackInfo result, fills the audio's track fields from it and from the item, marks the
 * info as available, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio603737 audio;
    final AudioItem item;
    TrackInfoLoadListener(Audio603737 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackTitle = item.title;
        // A null result still counts as available; artist, album and year are then left as empty
        // strings.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoText();
        audio.trackInfoAvailable = true;
        audio.resetTrackInfoView();
        audio.showDialog(2);
    }
}
