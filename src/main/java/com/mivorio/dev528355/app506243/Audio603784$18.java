package com.mivorio.dev528355.app506243;

final class Audio603784$18 implements Runnable {
final Audio603784 this$0;
final AudioItem val$item;

Audio603784$18(Audio603784 activity, AudioItem item) {
  this$0 = activity;
  val$item = item;
}

@Override
public final void run() {
  this.this$0.removeDialog(3);
  Audio603784.access$4900(this.this$0);
  Audio603784.access$5100(this.this$0);
  this.this$0.mLabelDetailsTitle = this.val$item.title;
  // With no track info, every label except title and description is cleared, and dialog 2 is still
  // shown.
  this.this$0.mLabelDetailsArtist = "";
  this.this$0.mLabelDetailsAlbum = "";
  this.this$0.mLabelDetailsGenre = "";
  this.this$0.mLabelDetailsYear = "";
  this.this$0.mLabelDetailsDescription = this.val$item.description;
  Audio603784.access$4700(this.this$0);
  this.this$0.mDetailsReady = true;
  this.this$0.showDialog(2);
}
}
