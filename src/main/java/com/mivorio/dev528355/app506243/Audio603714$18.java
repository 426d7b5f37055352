package com.mivorio.dev528355.app506243;

final class Audio603714$18
    implements Runnable {

  Audio603714$18(Audio603714 audio603714, AudioItem audioitem) {
    this$0 = audio603714;
    item = audioitem;
  }

  /**
   * Gives the same result as a null track info: title and description come from the item and the
   * other fields are emptied. Dialog 2 replaces dialog 3.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio603714.access$4900(this$0);
    Audio603714.access$5100(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio603714.access$4700(this$0);
    this$0.trackInfoLoaded = true;
    this$0.showDialog(2);
  }

  final Audio603714 this$0;
  final AudioItem item;
}
