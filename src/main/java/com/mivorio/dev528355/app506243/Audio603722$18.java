/*
 * Fallback that fills the same activity fields as the track-info listener, but with every tag
 * blank, then marks track info as loaded and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603722$18
  implements Runnable
{
  final Audio603722 activity;
  final AudioItem item;

  Audio603722$18(Audio603722 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio603722.access$4900(this.activity);
    // Unlike in the listener, access$5100 runs here before the fields are set and before
    // trackInfoLoaded becomes true.
    Audio603722.access$5100(this.activity);
    this.activity.itemTitle = this.item.title;
    this.activity.tagTitle = "";
    this.activity.tagArtist = "";
    this.activity.tagAlbum = "";
    this.activity.tagComment = "";
    this.activity.itemDescription = this.item.description;
    Audio603722.access$4700(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
  }
}
