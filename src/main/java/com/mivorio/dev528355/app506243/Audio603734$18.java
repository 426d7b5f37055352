/*
 * Shows track details using only the item's title and description, blanking the artist, album,
 * year and shoutcast fields, after closing dialog 3 and the progress display and cancelling any
 * pending request.
 */
package com.mivorio.dev528355.app506243;

final class Audio603734$18
    implements Runnable
{

    final AudioItem item;
    final Audio603734 audio;

    Audio603734$18(Audio603734 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio603734.dismissProgress(audio);
        Audio603734.cancelPendingRequest(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio603734.updateTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
