package com.mivorio.dev528355.app506243;

final class Audio603747$16 implements TrackLoader.ResultListener {
   final AudioItem item;
   final Audio603747 activity;

   Audio603747$16(Audio603747 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onError(String url, int code) {
      // Only parse and read errors record the URL. Every other error code is ignored.
      if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
         this.activity.lastErrorMessage = url;
      }

   }

   @Override
   public final void onLoaded(TrackMetadata metadata) {
      // The loaded metadata is handed on with the item this listener was created for.
      Audio603747.access$3100(this.activity, this.item, metadata);
   }
}
