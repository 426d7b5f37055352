package com.mivorio.dev528355.app506243;

/**
 * Hands the loader's result for an AudioItem back to the activity.
 */
final class Audio603749$16 implements TrackLoader.ResultListener {
   final Audio603749 outer;
   final AudioItem item;

   Audio603749$16(Audio603749 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(PlaylistResult result) {
      // The item is passed along so the activity knows which track the result belongs to.
      Audio603749.access$3100(this.outer, this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only the URLs for parse and read errors are kept
      if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
         this.outer.lastTrackError = url;
      }
   }
}
