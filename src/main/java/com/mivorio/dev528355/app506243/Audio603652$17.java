package com.mivorio.dev528355.app506243;

final class Audio603652$17 implements TrackInfoListener
{
  final Audio603652 this$0;
  final AudioItem item;

  Audio603652$17(Audio603652 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio603652.access$4900(this.this$0);
    this.this$0.title = this.item.title;
    if (trackInfo != null)
    {
      this.this$0.artist = trackInfo.artist;
      this.this$0.album = trackInfo.album;
      this.this$0.genre = trackInfo.genre;
    }
    else
    {
      // With no track info, artist, album and genre are cleared rather than keeping values from a
      // previous item.
      this.this$0.artist = "";
      this.this$0.album = "";
      this.this$0.genre = "";
    }
    this.this$0.composer = "";
    this.this$0.subtitle = this.item.subtitle;
    Audio603652.access$4700(this.this$0);
    this.this$0.infoReady = true;
    Audio603652.access$5100(this.this$0);
    this.this$0.showDialog(2);
  }
}
