/*
 * Fills the same track info fields as Audio603659$17, with only the item's title and location, and
 * with artist, album, genre and comment empty. It then marks the info available and shows dialog
 * 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603659$18 implements Runnable {
   final Audio603659 owner;
   final AudioItem audioItem;

   Audio603659$18(Audio603659 activity, AudioItem item) {
      this.owner = activity;
      this.audioItem = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio603659.access$4900(this.owner);
      // This runs before the fields are set and before the available flag, the reverse of the
      // order in Audio603659$17.
      Audio603659.access$5100(this.owner);
      this.owner.trackInfoTitle = this.audioItem.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoGenre = "";
      this.owner.trackInfoComment = "";
      this.owner.trackInfoLocation = this.audioItem.location;
      Audio603659.access$4700(this.owner);
      this.owner.trackInfoAvailable = true;
      this.owner.showDialog(2);
   }
}
