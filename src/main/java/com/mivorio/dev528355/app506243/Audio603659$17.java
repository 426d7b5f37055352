/*
 * Fills the track info fields of Audio603659 for one AudioItem when track info arrives. The title
 * and location come from the item, while artist, album and genre come from the result, or are set
 * to empty strings when it is null. It then marks the info available and shows dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603659$17 implements TrackInfoListener {
   final Audio603659 owner;
   final AudioItem audioItem;

   Audio603659$17(Audio603659 activity, AudioItem item) {
      this.owner = activity;
      this.audioItem = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      this.owner.removeDialog(3);
      Audio603659.access$4900(this.owner);
      this.owner.trackInfoTitle = this.audioItem.title;
      if (trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoGenre = trackInfo.genre;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoGenre = "";
      }

      // The comment is always cleared; TrackInfo supplies no comment value.
      this.owner.trackInfoComment = "";
      this.owner.trackInfoLocation = this.audioItem.location;
      Audio603659.access$4700(this.owner);
      this.owner.trackInfoAvailable = true;
      Audio603659.access$5100(this.owner);
      this.owner.showDialog(2);
   }
}
