/*
 * Fills the activity's track-info fields when track info arrives, using the item's title and
 * description plus the artist, album and genre from the result. Those three become empty strings
 * when the result is null, and the year is always cleared. It then refreshes the view, marks the
 * info as available and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603651$17 implements TrackInfoListener {
   final Audio603651 activity;
   final AudioItem item;

   Audio603651$17(Audio603651 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio603651.resetTrackInfo(this.activity);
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

      // The year is blanked in both branches, since nothing here reads a year from the result.
      this.activity.infoYear = "";
      this.activity.infoDescription = this.item.description;
      Audio603651.refreshTrackView(this.activity);
      this.activity.trackInfoAvailable = true;
      Audio603651.showTrackDialog(this.activity);
      this.activity.showDialog(2);
   }
}
