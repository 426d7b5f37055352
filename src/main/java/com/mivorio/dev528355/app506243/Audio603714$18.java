/*
 * Shows track info built from the AudioItem alone: artist, album, year and shoutcast are set
 * empty, title and description come from the item, and dialog 3 is swapped for dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603714$18
    implements Runnable {

  Audio603714$18(Audio603714 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio603714.access$4900(activity);
    Audio603714.access$5100(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio603714.access$4700(activity);
    activity.trackInfoLoaded = true;
    activity.showDialog(2);
  }

  final Audio603714 activity;
  final AudioItem item;
}
