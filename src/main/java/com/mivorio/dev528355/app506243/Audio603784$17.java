/*
 * Receives track info for one item and copies it into the activity's detail labels, blanking
 * artist, album and genre when the info is null. It then marks the details ready and, after
 * removing dialog 3, shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603784$17 implements TrackInfoCallback {
final Audio603784 activity;
final AudioItem item;

Audio603784$17(Audio603784 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
}

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio603784.access$4900(this.activity);
        this.activity.mLabelDetailsTitle = this.item.title;
        // A null info still opens the details dialog, with only title and description filled; year
        // is always blanked.
        if (info != null) {
            this.activity.mLabelDetailsArtist = info.artist;
            this.activity.mLabelDetailsAlbum = info.album;
            this.activity.mLabelDetailsGenre = info.genre;
        } else {
            this.activity.mLabelDetailsArtist = "";
            this.activity.mLabelDetailsAlbum = "";
            this.activity.mLabelDetailsGenre = "";
        }
        this.activity.mLabelDetailsYear = "";
        this.activity.mLabelDetailsDescription = this.item.description;
        Audio603784.access$4700(this.activity);
        this.activity.mDetailsReady = true;
        Audio603784.access$5100(this.activity);
        this.activity.showDialog(2);
    }
}
