/*
 * Same sequence as the TrackInfo callback but with no metadata: title and path come from the item,
 * and artist, album, year and comment are blanked before dialog 2 is shown.
 */
package com.mivorio.dev528355.app506243;

final class Audio603689$18 implements Runnable {
  final Audio603689 outer;
  final AudioItem item;
  Audio603689$18(Audio603689 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audio603689.access$4900(outer);
    Audio603689.access$5100(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoPath = item.path;
    Audio603689.access$4700(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
