/*
 * Fills the activity's track-info fields for the item from a TrackInfo result, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603679$17
  implements TrackInfoListener
{
  final Audio603679 activity;
  final AudioItem item;

  Audio603679$17(Audio603679 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    Audio603679.clearTrackInfoState(activity);
    activity.infoTitle = item.title;
    // A null result still opens the dialog; artist, album and year become empty strings, while
    // title and description come from the item.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoYear = trackInfo.year;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoShoutcast = "";
    activity.infoDescription = item.description;
    Audio603679.refreshTrackInfoFields(activity);
    activity.showingTrackInfo = true;
    Audio603679.resetTrackInfoDisplay(activity);
    activity.showDialog(2);
  }
}
