package com.mivorio.dev528355.app506243;

final class Audio603731$16
  implements MetadataFetchTask.LoadCallback
{
  final Audio603731 audio;
  final AudioItem item;

  Audio603731$16(Audio603731 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    Audio603731.access$3100(this.audio, this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only parse and read errors keep the URL on the activity; all other errors are ignored.
    if ((code == MetadataFetchTask.ERROR_PARSE) || (code == MetadataFetchTask.ERROR_READ))
      this.audio.lastBadHtml = url;
  }
}
