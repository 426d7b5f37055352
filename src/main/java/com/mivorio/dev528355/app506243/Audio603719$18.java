package com.mivorio.dev528355.app506243;

/**
 * Shows dialog 2 with only the item's own title and description, clearing the other track info
 * fields.
 */
final class Audio603719$18 implements Runnable {
    final Audio603719 this$0;
    final AudioItem val$toQuery;

    Audio603719$18(Audio603719 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$toQuery = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio603719.access$4900(this$0);
        // Called before the fields are filled, unlike the listener path.
        Audio603719.access$5100(this$0);
        this$0.trackInfoTitle = val$toQuery.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$toQuery.description;
        Audio603719.access$4700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
