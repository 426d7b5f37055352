/*
 * Fills the activity's track fields from the fetched TrackInfo, or with empty artist, album and
 * year when none arrived. The title and description always come from the item. It then removes
 * dialog 3 and shows dialog 2; unlike ShowTrackInfoTask, it prepares the dialog after setting the
 * text.
 */
package com.mivorio.dev528355.app506243;

final class TrackInfoLoadedCallback implements TrackInfoListener {
  final Audio603658 audio;
  final AudioItem item;

  TrackInfoLoadedCallback(final Audio603658 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.dismissTrackInfoDialog();
    audio.trackTitle = item.title;
    if (null != trackInfo) {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackYear = trackInfo.year;
    }
    else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackComment = "";
    audio.trackDescription = item.description;
    audio.updateTrackInfoText();
    audio.trackInfoShown = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
