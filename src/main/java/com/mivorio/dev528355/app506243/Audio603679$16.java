package com.mivorio.dev528355.app506243;

final class Audio603679$16
  implements MetadataFetchTask.LoadCallback
{
  final Audio603679 localAudio603679;
  final AudioItem localAudioItem;

  Audio603679$16(Audio603679 paramAudio603679, AudioItem paramAudioItem)
  {
    localAudio603679 = paramAudio603679;
    localAudioItem = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackMetadata paramTrackMetadata)
  {
    Audio603679.showTrackInfo(localAudio603679, localAudioItem, paramTrackMetadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only parse and read errors keep the URL. Any other code leaves lastBadHtml unchanged.
    if ((code == MetadataFetchTask.ERROR_PARSE) || (code == MetadataFetchTask.ERROR_READ))
      localAudio603679.lastBadHtml = url;
  }
}
