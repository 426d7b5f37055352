/*
 * When track info arrives, dismisses dialog 3 and calls clearTrackInfoDialog. It then takes title
 * and URL from item, and artist, album and genre from trackInfo, or empty strings when trackInfo
 * is null. Description is always blanked. Finally it updates the display, marks info loaded,
 * refreshes the view and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoLoadedCallback implements TrackInfoListener {
    final Audio603661 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio603661 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio603661.clearTrackInfoDialog(audio);
        audio.trackTitle = item.title;
        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.genre = trackInfo.genre;
        }
        else {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }
        audio.description = "";
        audio.trackUrl = item.url;
        Audio603661.updateTrackDisplay(audio);
        audio.infoLoaded = true;
        Audio603661.refreshTrackView(audio);
        audio.showDialog(2);
    }
}
