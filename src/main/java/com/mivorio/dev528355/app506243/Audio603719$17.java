/*
 * Takes a track-info response for one AudioItem, fills the activity's track-info fields and shows
 * dialog 2 after removing dialog 3. A null response leaves artist, album and year blank. Title and
 * description come from the item, and shoutcast is cleared.
 */
package com.mivorio.dev528355.app506243;

final class Audio603719$17 implements TrackInfoListener {

    final Audio603719 activity;
    final AudioItem item;

    Audio603719$17(Audio603719 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo response) {
        activity.removeDialog(3);
        Audio603719.access$4900(activity);
        activity.trackInfoTitle = item.title;
        if (response != null) {
            activity.trackInfoArtist = response.artist;
            activity.trackInfoAlbum = response.album;
            activity.trackInfoYear = response.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio603719.access$4700(activity);
        // Set before access$5100 runs, whereas Audio603719$18 calls it before filling the fields.
        activity.showingTrackInfo = true;
        Audio603719.access$5100(activity);
        activity.showDialog(2);
    }
}
