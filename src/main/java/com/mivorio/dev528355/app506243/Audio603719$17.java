package com.mivorio.dev528355.app506243;

/**
 * Fills the track info fields for the queried item, then swaps dialog 3 for dialog 2.
 */
final class Audio603719$17 implements TrackInfoListener {

    final Audio603719 this$0;
    final AudioItem val$querySource;

    Audio603719$17(Audio603719 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$querySource = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo response) {
        this$0.removeDialog(3);
        Audio603719.access$4900(this$0);
        this$0.trackInfoTitle = val$querySource.title;
        // A null response blanks artist, album and year so values from an earlier track aren't
        // shown. Title and description always come from the queried item.
        if (response != null) {
            this$0.trackInfoArtist = response.artist;
            this$0.trackInfoAlbum = response.album;
            this$0.trackInfoYear = response.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$querySource.description;
        Audio603719.access$4700(this$0);
        // Set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        Audio603719.access$5100(this$0);
        this$0.showDialog(2);
    }
}
