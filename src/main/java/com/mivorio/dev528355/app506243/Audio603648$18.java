package com.mivorio.dev528355.app506243;

/**
 * Shows only the item's title and description. Artist, album, year and comment are cleared so none
 * carry over from an earlier item. Dialog 3 is removed and dialog 2 is shown.
 */
final class Audio603648$18 implements Runnable
{
    final Audio603648 outer;
    final AudioItem item;

    Audio603648$18(Audio603648 activity, AudioItem item)
    {
        super();
        this.outer=activity;
        this.item=item;
    }

    @Override
    public final void run()
    {
        // Show the item's own details without extra track info.
        outer.removeDialog(3);
        outer.hideProgress();
        outer.updateControls();

        // Extract the track details.
        outer.infoTitle = this.item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = this.item.description;

        // Update the track details.
        outer.updateTrackInfo();
        outer.trackInfoReady = true;
        outer.updateControls();

        // Show the track info.
        outer.showDialog(2);
    }
}
