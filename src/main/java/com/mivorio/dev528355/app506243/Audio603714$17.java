package com.mivorio.dev528355.app506243;

final class Audio603714$17
    implements TrackInfoListener {

  Audio603714$17(Audio603714 audio603714, AudioItem audioitem) {
    this$0 = audio603714;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    this$0.removeDialog(3);
    Audio603714.access$4900(this$0);
    this$0.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings, never null.
    if (trackinfo != null) {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audio603714.access$4700(this$0);
    // The loaded flag is set before showDialog(2), and dialog 3 has already been removed.
    this$0.trackInfoLoaded = true;
    Audio603714.access$5100(this$0);
    this$0.showDialog(2);
  }

  final Audio603714 this$0;
  final AudioItem item;
}
