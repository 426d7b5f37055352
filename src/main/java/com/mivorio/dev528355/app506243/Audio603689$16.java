/*
 * Passes one item's track loader result to Audio603689 through access$3100 and, on parse or read
 * errors, stores the failing URL in trackErrorMessage.
 */
package com.mivorio.dev528355.app506243;

final class
Audio603689$16
  implements TrackLoader.ResultListener
{
  final Audio603689 outer;
  final AudioItem item;

  Audio603689$16(Audio603689 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(PlaylistResult result)
  {
    Audio603689.access$3100(this.outer, this.item, result);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only parse and read errors record the URL; all others are ignored.
    if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ)
    {
      // A later matching error overwrites any earlier URL.
      outer.trackErrorMessage = url;
    }
  }
}
