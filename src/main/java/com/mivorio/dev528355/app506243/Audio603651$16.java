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
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message. Any other error code is dropped.
      if(code == -3 || code == -1) {
         this.activity.trackErrorMessage = message;
      }

   }
}
