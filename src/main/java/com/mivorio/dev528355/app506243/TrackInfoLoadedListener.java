/*
 * Track-info callback that removes dialog 3, fills the activity's info fields from the result
 * together with the item's title and description, updates the UI, flags that track info is
 * showing, then clears views and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio603676 activity;

    final AudioItem item;

    TrackInfoLoadedListener(final Audio603676 activity,
            final AudioItem newItem) {
        this.activity = activity;
        item = newItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo result) {
        activity.removeDialog(3);

        activity.clearCachedFile();

        activity.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (result != null) {
            activity.infoArtist = result.artist;
            activity.infoAlbum = result.album;
            activity.infoYear = result.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;

        activity.updateUI();

        activity.showingTrackInfo = true;
        activity.clearViews();
        activity.showDialog(2);
    }
}
