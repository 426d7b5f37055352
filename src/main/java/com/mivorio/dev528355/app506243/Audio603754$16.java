/*
 * Passes a track-loading result for one audio item to the activity, which adds the loaded local
 * tracks to its playlist; on a parse or read error it stores the URL in the activity.
 */
package com.mivorio.dev528355.app506243;

final class Audio603754$16 implements TrackLoader.ResultListener {
  final Audio603754 activity;
  final AudioItem item;

  Audio603754$16(Audio603754 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(final PlaylistResult result) {
    activity.addLocalTracksToPlaylist(item, result);
  }

  @Override
  public final void onError(final String url, final int errCode) {
    // keep the URL only for these two error codes
    if (errCode == MetadataFetchTask.ERROR_PARSE || errCode == MetadataFetchTask.ERROR_READ) {
      // Other error codes leave the activity unchanged.
      activity.lastErrorText = url;
    }
  }
}
