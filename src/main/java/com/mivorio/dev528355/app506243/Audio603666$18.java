/*
 * Runnable that shows the track-info dialog for an item using only its title and description, with
 * artist, album, year and the Shoutcast field left empty, after it removes dialog 3.
 */
package com.mivorio.dev528355.app506243;

final class Audio603666$18
  implements Runnable
{
  final Audio603666 activity;
  final AudioItem item;

  Audio603666$18(Audio603666 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.clearTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
