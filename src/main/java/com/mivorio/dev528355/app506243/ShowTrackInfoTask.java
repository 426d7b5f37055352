/*
 * Shows track details built from the item's title and description alone, with artist, album, year
 * and comment cleared. It first removes dialog 3 and closes any open info dialog, then shows
 * dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class ShowTrackInfoTask implements Runnable {
  final Audio603658 audio;
  final AudioItem item;

  ShowTrackInfoTask(final Audio603658 audio,
      final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.dismissTrackInfoDialog();
    audio.prepareTrackInfoDialog();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackComment = "";
    audio.trackDescription = item.description;
    audio.updateTrackInfoText();
    audio.trackInfoShown = true;
    audio.showDialog(2);
  }
}
