package com.mivorio.dev528355.app506243;

/**
 * Metadata callback tied to the activity and the item it was created for.
 */
final class Audio603714$16
    implements TrackMetadataLoader.LoadCallback {

  Audio603714$16(Audio603714 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  @Override
  public final void onPlaylistReady(TrackMetadata metadata) {
    Audio603714.access$3100(activity, item, metadata);
  }

  @Override
  public final void onPlaylistError(String url, int errorCode) {
    // Only parse and read errors keep the URL in lastBadHtml. Other errors are ignored.
    if (errorCode == MetadataFetchTask.ERROR_PARSE || errorCode == MetadataFetchTask.ERROR_READ)
      activity.lastBadHtml = url;
  }

  final Audio603714 activity;
  final AudioItem item;
}
