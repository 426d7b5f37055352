/*
 * Callback that receives looked-up track info for an item and fills the activity's track-info
 * fields from it, with empty artist, album and year when info is null, then refreshes the views.
 */
package com.mivorio.dev528355.app506243;

final class Audio603666$17
  implements TrackInfoCallback
{
  final Audio603666 activity;
  final AudioItem item;

  Audio603666$17(Audio603666 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.clearTrackInfoDialog();
    // Dialog 3 is removed before any field changes, and dialog 2 is shown only after the views are
    // refreshed.
    activity.showDialog(2);
  }
}
