package com.mivorio.dev528355.app506243;

// Receives the track info for an item and shows it in the info dialog.
final class Audio603648$17 implements TrackInfoCallback
{
 final Audio603648 outer;
 final AudioItem item;

 Audio603648$17(Audio603648 activity, AudioItem item)
 {
     super();
     this.outer=activity;
     this.item=item;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
 {
     // Dialog 3 is removed before dialog 2 opens with the details.
     outer.removeDialog(3);
     outer.hideProgress();

     // Extract the track details.
     outer.infoTitle = this.item.title;
     // A null trackInfo clears artist, album and year so values from an earlier item do not
     // remain.
     if (trackInfo != null)
     {
         outer.infoArtist = trackInfo.artist;
         outer.infoAlbum = trackInfo.album;
         outer.infoYear = trackInfo.year;
     }
     else
     {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoYear = "";
     }
     outer.infoComment = "";
     outer.infoDescription = this.item.description;

     // Update the track details.
     outer.updateTrackInfo();
     // trackInfoReady is set before updateControls runs, so the controls see it.
     outer.trackInfoReady = true;
     outer.updateControls();

     // Show the track info.
     outer.showDialog(2);
 }
}
