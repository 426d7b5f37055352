/*
 * Fallback that fills the info fields from the item alone, blanking artist, album, genre and year,
 * then shows dialog 2 after dropping dialog 3. Unlike the listener, it calls showTrackDialog
 * before the fields are set.
 */
package com.mivorio.dev528355.app506243;

final class Audio603651$18 implements Runnable {
   final Audio603651 activity;
   final AudioItem item;

   Audio603651$18(Audio603651 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio603651.resetTrackInfo(this.activity);
      Audio603651.showTrackDialog(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
      this.activity.infoYear = "";
      this.activity.infoDescription = this.item.description;
      Audio603651.refreshTrackView(this.activity);
      this.activity.trackInfoAvailable = true;
      this.activity.showDialog(2);
   }
}
