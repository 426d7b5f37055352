/*
 * Receives the result of a track info lookup for one item, copies its title, description and any
 * artist, album and year into the owner's track fields, refreshes the details, resets track info
 * playback and then shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603805$17 implements TrackInfoListener
{
  final Audio603805 owner;
  final AudioItem item;
  
  Audio603805$17(Audio603805 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Audio603805.hideProgressDialog(owner);
    owner.trackTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings so
    // that values from an earlier track are not left behind.
    if (trackInfo != null)
    {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = this.item.description;
    Audio603805.updateTrackDetails(owner);
    owner.showingTrackInfo = true;
    Audio603805.resetTrackInfoPlayback(owner);
    owner.showDialog(2);
  }
}
