package com.mivorio.dev528355.app506243;

final class Audio603784$17 implements TrackInfoCallback {
final Audio603784 this$0;
final AudioItem val$item;

Audio603784$17(Audio603784 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
}

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio603784.access$4900(this.this$0);
        this.this$0.mLabelDetailsTitle = this.val$item.title;
        // Without track info, artist, album and genre are cleared so values from an earlier item
        // don't show.
        if (info != null) {
            this.this$0.mLabelDetailsArtist = info.artist;
            this.this$0.mLabelDetailsAlbum = info.album;
            this.this$0.mLabelDetailsGenre = info.genre;
        } else {
            this.this$0.mLabelDetailsArtist = "";
            this.this$0.mLabelDetailsAlbum = "";
            this.this$0.mLabelDetailsGenre = "";
        }
        this.this$0.mLabelDetailsYear = "";
        this.this$0.mLabelDetailsDescription = this.val$item.description;
        Audio603784.access$4700(this.this$0);
        // mDetailsReady is set only after every label is filled, and before dialog 2 is shown.
        this.this$0.mDetailsReady = true;
        Audio603784.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
