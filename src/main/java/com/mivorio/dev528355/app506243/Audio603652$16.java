package com.mivorio.dev528355.app506243;

final class Audio603652$16 implements MetadataFetchTask.LoadCallback
{
  final Audio603652 activity;
  final AudioItem item;

  Audio603652$16(Audio603652 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    Audio603652.access$3100(this.activity, this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only parse and read errors keep their URL in loadError; others are dropped.
    if ((code == MetadataFetchTask.ERROR_PARSE) || (code == MetadataFetchTask.ERROR_READ))
      this.activity.loadError = url;
  }
}
