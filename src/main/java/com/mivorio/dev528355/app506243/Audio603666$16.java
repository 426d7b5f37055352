package com.mivorio.dev528355.app506243;

final class Audio603666$16
  implements TrackLoader.ResultListener
{
  final Audio603666 activity;
  final AudioItem item;

  Audio603666$16(Audio603666 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(PlaylistResult result)
  {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onStatus(String url, int code)
  {
    // Only parse and read errors keep the URL; any other code is ignored.
    if ((code == MetadataFetchTask.ERROR_PARSE) || (code == MetadataFetchTask.ERROR_READ))
      activity.lastBadHtml = url;
  }
}
