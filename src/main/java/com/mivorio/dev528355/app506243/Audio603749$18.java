/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, cover
 * and duration left blank, after removing dialog 3.
 */
package com.mivorio.dev528355.app506243;

/**
 * Show the media dialog without including a cover url, album info, or duration.
 */
final class Audio603749$18 implements Runnable {
   final Audio603749 outer;
   final AudioItem item;

   Audio603749$18(Audio603749 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio603749.access$4900(this.outer);
      // Unlike the TrackInfoCallback path, access$5100 runs here before the dialog fields are set.
      Audio603749.access$5100(this.outer);
      this.outer.dialogTitle = this.item.title;
      this.outer.dialogArtist = "";
      this.outer.dialogAlbum = "";
      this.outer.dialogCoverUrl = "";
      this.outer.dialogDuration = "";
      this.outer.dialogDescription = this.item.description;
      Audio603749.access$4700(this.outer);
      this.outer.trackInfoReady = true;
      this.outer.showDialog(2);
   }
}
