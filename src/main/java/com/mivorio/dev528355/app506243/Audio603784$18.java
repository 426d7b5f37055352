/*
 * Fills the activity's detail labels with just the item's title and description, blanks every
 * other label, marks the details ready and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev528355.app506243;

final class Audio603784$18 implements Runnable {
final Audio603784 activity;
final AudioItem item;

Audio603784$18(Audio603784 activity, AudioItem item) {
  this.activity = activity;
  this.item = item;
}

@Override
public final void run() {
  this.activity.removeDialog(3);
  Audio603784.access$4900(this.activity);
  // Called here before the labels are set, whereas the track info callback calls it after.
  Audio603784.access$5100(this.activity);
  this.activity.mLabelDetailsTitle = this.item.title;
  this.activity.mLabelDetailsArtist = "";
  this.activity.mLabelDetailsAlbum = "";
  this.activity.mLabelDetailsGenre = "";
  this.activity.mLabelDetailsYear = "";
  this.activity.mLabelDetailsDescription = this.item.description;
  Audio603784.access$4700(this.activity);
  this.activity.mDetailsReady = true;
  this.activity.showDialog(2);
}
}
