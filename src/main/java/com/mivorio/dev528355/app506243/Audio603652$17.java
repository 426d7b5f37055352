/*
 * Handles track info that arrives for an AudioItem by closing dialog 3, filling the activity's
 * title, artist, album, genre, composer and subtitle fields, marking the info ready and opening
 * dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603652$17 implements TrackInfoListener
{
  final Audio603652 activity;
  final AudioItem item;

  Audio603652$17(Audio603652 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Audio603652.access$4900(this.activity);
    this.activity.title = this.item.title;
    // With no track info, artist, album and genre are blanked; composer is blank in both cases.
    if (trackInfo != null)
    {
      this.activity.artist = trackInfo.artist;
      this.activity.album = trackInfo.album;
      this.activity.genre = trackInfo.genre;
    }
    else
    {
      this.activity.artist = "";
      this.activity.album = "";
      this.activity.genre = "";
    }
    this.activity.composer = "";
    this.activity.subtitle = this.item.subtitle;
    Audio603652.access$4700(this.activity);
    this.activity.infoReady = true;
    Audio603652.access$5100(this.activity);
    this.activity.showDialog(2);
  }
}
