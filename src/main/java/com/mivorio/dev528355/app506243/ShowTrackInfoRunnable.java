/*
 * Runnable that shows a track's info from the item alone: it removes dialog 3, clears the cached
 * file and views, sets title and description from the item with the other fields blank, updates
 * the UI, then shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio603676 activity;

    final AudioItem item;

    ShowTrackInfoRunnable(final Audio603676 activity, final AudioItem newItem) {
        this.activity = activity;
        item = newItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearCachedFile();
        activity.clearViews();

        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.description;
        activity.updateUI();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
