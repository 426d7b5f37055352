/*
 * Removes dialog 3 and opens dialog 2 for the item, with its title and description and with
 * artist, album, year and shoutcast set empty.
 */
package com.mivorio.dev528355.app506243;

final class Audio603679$18
  implements Runnable
{
  final Audio603679 activity;
  final AudioItem item;

  Audio603679$18(Audio603679 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audio603679.clearTrackInfoState(activity);
    Audio603679.resetTrackInfoDisplay(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoShoutcast = "";
    activity.infoDescription = item.description;
    Audio603679.refreshTrackInfoFields(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
