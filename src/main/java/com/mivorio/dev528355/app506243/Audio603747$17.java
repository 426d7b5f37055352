/*
 * Fills the activity's track info fields from loaded info and shows dialog 2 in place of dialog 3.
 * When info is null, artist, album and genre become empty strings. Title and location always come
 * from the item, and the comment is always cleared.
 */
package com.mivorio.dev528355.app506243;

final class Audio603747$17 implements TrackInfoListener {
   final AudioItem item;
   final Audio603747 activity;

   Audio603747$17(Audio603747 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio603747.access$4900(this.activity);
      this.activity.infoTitle = this.item.title;
      if(info != null) {
         this.activity.infoArtist = info.artist;
         this.activity.infoAlbum = info.album;
         this.activity.infoGenre = info.genre;
      } else {
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoGenre = "";
      }

      this.activity.infoComment = "";
      this.activity.infoLocation = this.item.location;
      Audio603747.access$4700(this.activity);
      this.activity.showTrackInfo = true;
      Audio603747.access$5100(this.activity);
      this.activity.showDialog(2);
   }
}
