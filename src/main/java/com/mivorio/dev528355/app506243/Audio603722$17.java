/*
 * Fills the activity's fields once track info arrives. It closes dialog 3, copies the item's title
 * and description and the info's title, artist and album into the activity, marks track info as
 * loaded and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603722$17
  implements TrackInfoListener
{
  final Audio603722 activity;
  final AudioItem item;

  Audio603722$17(Audio603722 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    Audio603722.access$4900(this.activity);
    this.activity.itemTitle = this.item.title;
    // A null info still completes the flow with blank tags, so dialog 2 is shown either way.
    if (info != null)
    {
      this.activity.tagTitle = info.title;
      this.activity.tagArtist = info.artist;
      this.activity.tagAlbum = info.album;
    }
    else
    {
      this.activity.tagTitle = "";
      this.activity.tagArtist = "";
      this.activity.tagAlbum = "";
    }
    this.activity.tagComment = "";
    this.activity.itemDescription = this.item.description;
    Audio603722.access$4700(this.activity);
    this.activity.trackInfoLoaded = true;
    Audio603722.access$5100(this.activity);
    this.activity.showDialog(2);
  }
}
