package com.mivorio.dev528355.app506243;

final class Audio603679$18
  implements Runnable
{
  final Audio603679 localAudio603679;
  final AudioItem localAudioItem;

  Audio603679$18(Audio603679 paramAudio603679, AudioItem paramAudioItem)
  {
    localAudio603679 = paramAudio603679;
    localAudioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // The fallback when no track info is fetched: title and description come from the item and
    // every other field is blank.
    localAudio603679.removeDialog(3);
    Audio603679.clearTrackInfoState(localAudio603679);
    Audio603679.resetTrackInfoDisplay(localAudio603679);
    localAudio603679.infoTitle = localAudioItem.title;
    localAudio603679.infoArtist = "";
    localAudio603679.infoAlbum = "";
    localAudio603679.infoYear = "";
    localAudio603679.infoShoutcast = "";
    localAudio603679.infoDescription = localAudioItem.description;
    Audio603679.refreshTrackInfoFields(localAudio603679);
    // Marked as showing before dialog 2 opens, the same as with fetched info.
    localAudio603679.showingTrackInfo = true;
    localAudio603679.showDialog(2);
  }
}
