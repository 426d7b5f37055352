/*
 * Completes a track info request for one item. It removes dialog 3, ends the request, fills the
 * info fields from the loaded TrackInfo or blanks them when it is null, and refreshes the views.
 * It then sets trackInfoReady, updates the play button from the playback state and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603716$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio603716 audio;

    Audio603716$17(Audio603716 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.mivorio.dev528355.app506243.TrackInfoListener
    public final void onInfoLoaded(TrackInfo trackInfo) {
        boolean idle = false;
        this.audio.removeDialog(3);
        this.audio.onTrackInfoRequestDone();
        this.audio.infoTitle = this.item.title;
        // A null trackInfo still opens the dialog, showing only the item's title and description.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        // The fields are all set before updateTrackInfoViews, so the views show this item's
        // values.
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoReady = true;
        if (!this.audio.playbackController.isPlaying()) {
            idle = true;
        }
        this.audio.updatePlayButton(idle);
        this.audio.showDialog(2);
    }
}
