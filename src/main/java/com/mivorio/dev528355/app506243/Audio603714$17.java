/*
 * Fills the activity's track-info fields from a TrackInfo result and the AudioItem, marks the info
 * as loaded, and then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603714$17
    implements TrackInfoListener {

  Audio603714$17(Audio603714 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audio603714.access$4900(activity);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio603714.access$4700(activity);
    activity.trackInfoLoaded = true;
    Audio603714.access$5100(activity);
    activity.showDialog(2);
  }

  final Audio603714 activity;
  final AudioItem item;
}
