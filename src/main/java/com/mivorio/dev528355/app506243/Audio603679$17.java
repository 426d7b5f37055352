package com.mivorio.dev528355.app506243;

final class Audio603679$17
  implements TrackInfoListener
{
  final Audio603679 localAudio603679;
  final AudioItem localAudioItem;

  Audio603679$17(Audio603679 paramAudio603679, AudioItem paramAudioItem)
  {
    localAudio603679 = paramAudio603679;
    localAudioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so only the info dialog stays up.
    localAudio603679.removeDialog(3);
    Audio603679.clearTrackInfoState(localAudio603679);
    localAudio603679.infoTitle = localAudioItem.title;
    // With no track info, the fields are set to empty strings, so no value from a previous track
    // remains.
    if (paramTrackInfo != null)
    {
      localAudio603679.infoArtist = paramTrackInfo.artist;
      localAudio603679.infoAlbum = paramTrackInfo.album;
      localAudio603679.infoYear = paramTrackInfo.year;
    }
    else
    {
      localAudio603679.infoArtist = "";
      localAudio603679.infoAlbum = "";
      localAudio603679.infoYear = "";
    }
    // Always cleared, since this path fills no shoutcast value.
    localAudio603679.infoShoutcast = "";
    localAudio603679.infoDescription = localAudioItem.description;
    Audio603679.refreshTrackInfoFields(localAudio603679);
    // Set before the info dialog is shown.
    localAudio603679.showingTrackInfo = true;
    Audio603679.resetTrackInfoDisplay(localAudio603679);
    localAudio603679.showDialog(2);
  }
}
