package com.mivorio.dev528355.app506243;

final class Audio603652$18 implements Runnable
{
  final Audio603652 this$0;
  final AudioItem item;

  Audio603652$18(Audio603652 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio603652.access$4900(this.this$0);
    Audio603652.access$5100(this.this$0);
    this.this$0.title = this.item.title;
    this.this$0.artist = "";
    this.this$0.album = "";
    this.this$0.genre = "";
    this.this$0.composer = "";
    this.this$0.subtitle = this.item.subtitle;
    Audio603652.access$4700(this.this$0);
    this.this$0.infoReady = true;
    this.this$0.showDialog(2);
  }
}
