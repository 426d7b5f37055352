package com.mivorio.dev528355.app506243;

final class
Audio603689$16
  implements TrackLoader.ResultListener
{
  final Audio603689 outer;
  final AudioItem item;

  Audio603689$16(Audio603689 audio, AudioItem audioitem)
  {
    this.outer = audio;
    this.item = audioitem;
  }

  @Override
  public final void onResult(PlaylistResult playlistresult)
  {
    // Forwards the result together with the item it was requested for.
    Audio603689.access$3100(this.outer, this.item, playlistresult);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only error codes -3 and -1 record the message; all others are ignored.
    if (errorCode == -3 || errorCode == -1)
    {
      outer.trackErrorMessage = message;
    }
  }
}
