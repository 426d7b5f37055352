/*
 * Shows dialog 2 with track info taken only from the AudioItem, after removing dialog 3. Artist,
 * album, year and shoutcast are blank, matching the null-response case of Audio603719$17, but
 * access$5100 runs before the fields are filled.
 */
package com.mivorio.dev528355.app506243;

final class Audio603719$18 implements Runnable {
    final Audio603719 activity;
    final AudioItem item;

    Audio603719$18(Audio603719 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio603719.access$4900(activity);
        Audio603719.access$5100(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio603719.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
