package com.mivorio.dev528355.app506243;

final class Audio603722$16
  implements MetadataFetchTask.LoadCallback
{
  final Audio603722 activity;
  final AudioItem item;

  Audio603722$16(Audio603722 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only parse and read errors record the URL in trackInfoError; any other code is ignored here.
    if ((code == MetadataFetchTask.ERROR_PARSE) || (code == MetadataFetchTask.ERROR_READ))
      this.activity.trackInfoError = url;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    Audio603722.access$3100(this.activity, this.item, metadata);
  }
}
