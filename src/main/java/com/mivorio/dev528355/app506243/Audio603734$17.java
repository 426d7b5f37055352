/*
 * Fills the audio screen's track fields from the item and a TrackInfo result, then closes dialog 3
 * and the progress display, refreshes the fields, cancels any pending request and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603734$17
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audio603734 audio;

    Audio603734$17(Audio603734 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio603734.dismissProgress(audio);
        audio.trackTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year blanked so that no
        // earlier track's values remain.
        if (trackInfo != null)
        {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio603734.updateTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio603734.cancelPendingRequest(audio);
        audio.showDialog(2);
    }
}
