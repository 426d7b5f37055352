/*
 * Shows track info for an item without fetched details: it closes dialog 3, keeps only the item's
 * title and description, blanks artist, album, genre and comment, marks track info as shown and
 * opens dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603731$18
  implements Runnable
{
  final Audio603731 audio;
  final AudioItem item;

  Audio603731$18(Audio603731 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio603731.access$4900(this.audio);
    Audio603731.access$5100(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoGenre = "";
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio603731.access$4700(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
