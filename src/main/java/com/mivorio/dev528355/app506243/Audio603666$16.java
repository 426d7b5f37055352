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
  public final void onStatus(String html, int statusCode)
  {
    // Only status codes -3 and -1 keep the HTML; any other code is ignored.
    if ((statusCode == -3) || (statusCode == -1))
      activity.lastBadHtml = html;
  }
}
