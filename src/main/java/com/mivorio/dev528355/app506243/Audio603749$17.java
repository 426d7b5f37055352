/*
 * Receives fetched track info for one AudioItem, fills the outer activity's dialog fields from it,
 * or with empty strings when it is null, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev528355.app506243;

/**
 * Feedback from TrackInfo directly to UI.
 */
final class Audio603749$17 implements TrackInfoCallback {
   final Audio603749 outer;
   final AudioItem item;

   Audio603749$17(Audio603749 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      Audio603749.access$4900(this.outer);
      // Title and description always come from the item; only artist, album and cover come from
      // trackInfo, and duration is always blank.
      this.outer.dialogTitle = this.item.title;
      if (trackInfo != null) {
         this.outer.dialogArtist = trackInfo.artist;
         this.outer.dialogAlbum = trackInfo.album;
         this.outer.dialogCoverUrl = trackInfo.coverUrl;
      } else {
         this.outer.dialogArtist = "";
         this.outer.dialogAlbum = "";
         this.outer.dialogCoverUrl = "";
      }

      this.outer.dialogDuration = "";
      this.outer.dialogDescription = this.item.description;
      Audio603749.access$4700(this.outer);
      // trackInfoReady is set after all dialog fields are filled and before dialog 2 is shown.
      this.outer.trackInfoReady = true;
      Audio603749.access$5100(this.outer);
      this.outer.showDialog(2);
   }
}
