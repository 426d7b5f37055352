/*
 * When track info arrives, closes dialog 3 and frees the track loader. It then copies the item's
 * path and type, plus the info's title, artist and album (empty strings if the info is null), into
 * the activity, prepares the track and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603754$17 implements TrackInfoCallback {
  final Audio603754 activity;
  final AudioItem item;

  Audio603754$17(Audio603754 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo ti) {
    activity.removeDialog(3);
    activity.releaseTrackLoader();
    activity.trackPath = item.path;
    if (ti != null) {
      activity.trackTitle = ti.title;
      activity.trackArtist = ti.artist;
      activity.trackAlbum = ti.album;
    } else {
      activity.trackTitle = "";
      activity.trackArtist = "";
      activity.trackAlbum = "";
    }
    activity.trackComment = "";
    activity.trackType = item.type;
    activity.createServInfoInstance();
    activity.actPrepared = true;
    activity.prepareOpenedTrack();
    activity.showDialog(2);
  }
}
