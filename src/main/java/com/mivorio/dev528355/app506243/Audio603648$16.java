package com.mivorio.dev528355.app506243;

/*
* Listener for the result of resolving an audio item.
*/
final class Audio603648$16 implements TrackLoader.ResultListener
{
 /**
  * Created per item, so each result is passed to the activity together with the item it belongs
  * to.
  */
 final Audio603648 outer;
 final AudioItem item;

 Audio603648$16(Audio603648 activity, AudioItem item)
 {
     super();
     this.outer=activity;
     this.item=item;
 }

 @Override
 public final void onResult(PlaylistResult result)
 {
     outer.handleTrackResult(this.item, result);
 }

 @Override
 public final void onError(String url, int code)
 {
     // Keep the URL of these errors.
     if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ)
     {
         outer.errorMessage = url;
     }
 }
}
