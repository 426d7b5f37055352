package com.mivorio.dev528355.app506243;

final class Audio603679$16
  implements MetadataFetchTask.LoadCallback
{
  final Audio603679 activity;
  final AudioItem item;

  Audio603679$16(Audio603679 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    Audio603679.showTrackInfo(activity, item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only parse and read errors keep the URL. Any other code leaves lastBadHtml unchanged.
    if ((code == MetadataFetchTask.ERROR_PARSE) || (code == MetadataFetchTask.ERROR_READ))
      activity.lastBadHtml = url;
  }
}
