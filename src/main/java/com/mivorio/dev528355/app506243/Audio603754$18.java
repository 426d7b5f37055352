/*
 * Opens an item without metadata: closes dialog 3, frees the loader, then sets path and type with
 * a blank title, artist, album and comment before showing dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603754$18 implements Runnable {
  final Audio603754 activity;
  final AudioItem item;

  Audio603754$18(Audio603754 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.releaseTrackLoader();
    // Unlike the track-info callback, prepareOpenedTrack runs here before the track fields are
    // filled in.
    activity.prepareOpenedTrack();
    activity.trackPath = item.path;
    activity.trackTitle = "";
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackComment = "";
    activity.trackType = item.type;
    activity.createServInfoInstance();
    activity.actPrepared = true;
    activity.showDialog(2);
  }
}
