/*
 * Fills the outer object's track-info fields from a TrackInfo result, then sets showingTrackInfo
 * and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class
Audio603689$17
  implements TrackInfoCallback
{
  final Audio603689 outer;
  final AudioItem item;

  Audio603689$17(Audio603689 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    Audio603689.access$4900(outer);
    outer.infoTitle = item.title;

    if (trackInfo != null)
    {
      // Artist, album and year come from the result; when it is null they become empty strings so
      // the dialog never shows stale values.
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoYear = trackInfo.year;
    }
    
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }

    // The comment is always blank and the path always comes from the item.
    outer.infoComment = "";
    outer.infoPath = item.path;
    Audio603689.access$4700(outer);
    outer.showingTrackInfo = true;
    Audio603689.access$5100(outer);
    outer.showDialog(2);
  }
}
