/*
 * Fills the activity's track fields from the item alone, leaving artist, album, genre and composer
 * blank, then marks the info ready and opens dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603652$18 implements Runnable
{
  final Audio603652 activity;
  final AudioItem item;

  Audio603652$18(Audio603652 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio603652.access$4900(this.activity);
    // access$5100 runs here before the fields are set, while the track-info listener calls it
    // after setting infoReady.
    Audio603652.access$5100(this.activity);
    this.activity.title = this.item.title;
    this.activity.artist = "";
    this.activity.album = "";
    this.activity.genre = "";
    this.activity.composer = "";
    this.activity.subtitle = this.item.subtitle;
    Audio603652.access$4700(this.activity);
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}
