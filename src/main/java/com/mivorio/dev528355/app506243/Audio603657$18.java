/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3 and the
 * progress dialog and clearing the other track-info fields.
 */
package com.mivorio.dev528355.app506243;

final class Audio603657$18 implements Runnable {
    final Audio603657 activity;
    final AudioItem item;

    Audio603657$18(Audio603657 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideProgressDialog();
        // Here the reset comes before the fields are set.
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
