/*
 * Fills the activity's track-info fields from a loaded TrackInfo and the item's own title and
 * description, then replaces dialog 3 and the progress dialog with dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603657$17 implements TrackInfoListener {
    final Audio603657 activity;
    final AudioItem item;

    Audio603657$17(Audio603657 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.hideProgressDialog();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared, whatever trackInfo holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        // Here the reset comes after the fields are filled and the text is updated.
        activity.resetTrackInfo();
        activity.showDialog(2);
    }
}
