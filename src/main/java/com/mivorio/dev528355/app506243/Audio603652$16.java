package com.mivorio.dev528355.app506243;

final class Audio603652$16 implements MetadataFetchTask.LoadCallback
{
  final Audio603652 this$0;
  final AudioItem item;

  Audio603652$16(Audio603652 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    Audio603652.access$3100(this.this$0, this.item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 keep their message in loadError; others are dropped.
    if ((code == -3) || (code == -1))
      this.this$0.loadError = message;
  }
}
