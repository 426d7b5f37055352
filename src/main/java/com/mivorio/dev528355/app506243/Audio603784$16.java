package com.mivorio.dev528355.app506243;

final class Audio603784$16 implements TrackLoader.ResultListener {
final Audio603784 activity;
final AudioItem item;

Audio603784$16(Audio603784 activity, AudioItem item) {
  this.activity = activity;
  this.item = item;
}

@Override
public final void onResult(PlaylistResult result) {
  Audio603784.access$3100(this.activity, this.item, result);
}

@Override
public final void onError(String url, int code) {
  // Only parse and read errors keep the URL in mUrlErrorMessage. Other errors are dropped.
  if (code == MetadataFetchTask.ERROR_PARSE || code == MetadataFetchTask.ERROR_READ) {
    this.activity.mUrlErrorMessage = url;
  }
}
}
