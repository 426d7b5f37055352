/*
 * Shows the same track info dialog as the info listener but without loaded info. Dialog 3 is
 * removed, title and location come from the item, and artist, album, genre and comment are cleared
 * before dialog 2 is shown.
 */
package com.mivorio.dev528355.app506243;

final class Audio603747$18 implements Runnable {
   final AudioItem item;
   final Audio603747 activity;

   Audio603747$18(Audio603747 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio603747.access$4900(this.activity);
      Audio603747.access$5100(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoComment = "";
      this.activity.infoLocation = this.item.location;
      Audio603747.access$4700(this.activity);
      this.activity.showTrackInfo = true;
      this.activity.showDialog(2);
   }
}
