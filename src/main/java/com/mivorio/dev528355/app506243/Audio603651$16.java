package com.mivorio.dev528355.app506243;

final class Audio603651$16 implements TrackLoader.ResultListener {
   final Audio603651 activity;
   final AudioItem item;

   Audio603651$16(Audio603651 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(PlaylistResult result) {
      Audio603651.handleTrackResult(this.activity, this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only parse and read errors keep the URL. Any other error code is dropped.
      if(code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
         this.activity.trackErrorMessage = url;
      }

   }
}
