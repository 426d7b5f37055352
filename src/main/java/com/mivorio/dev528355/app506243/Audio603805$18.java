/*
 * Runnable that shows dialog 2 for an item with only its title and description, blanking artist,
 * album, year and shoutcast.
 */
package com.mivorio.dev528355.app506243;

final class Audio603805$18
  implements Runnable
{
  final Audio603805 owner;
  final AudioItem item;
  
  Audio603805$18(Audio603805 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio603805.hideProgressDialog(owner);
    Audio603805.resetTrackInfoPlayback(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    // Runs after every field is set, so no detail keeps a value from a previous track.
    Audio603805.updateTrackDetails(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
