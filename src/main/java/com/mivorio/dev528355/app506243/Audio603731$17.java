/*
 * Handles a track-info result for one item: it closes dialog 3, copies the item's title and
 * description into the activity, adds the info's artist, album and genre when info is present,
 * then marks track info as shown and opens dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603731$17
  implements TrackInfoListener
{
  final Audio603731 audio;
  final AudioItem item;

  Audio603731$17(Audio603731 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    Audio603731.access$4900(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoGenre = info.genre;
    }
    else
    {
      // A null info blanks these fields, so values left over from an earlier track are not shown.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoGenre = "";
    }
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio603731.access$4700(this.audio);
    this.audio.showingTrackInfo = true;
    Audio603731.access$5100(this.audio);
    this.audio.showDialog(2);
  }
}
