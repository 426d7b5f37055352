package com.mivorio.dev528355.app506243;

/**
 * Passes TrackLoader results for one item to Audio603658.
 */
final class AudioDownloadListener implements TrackLoader.ResultListener {
  final Audio603658 audio;
  final AudioItem item;

  AudioDownloadListener(final Audio603658 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(final PlaylistResult result) {
    audio.handleTrackResult(item, result);
  }

  @Override
  public final void onStatus(final String url, final int code) {
    // Only parse and read errors record the stream URL. Other values are ignored.
    if (code == MetadataFetchTask.ERROR_PARSE ||
        code == MetadataFetchTask.ERROR_READ) {
      audio.streamUrl = url;
    }
  }
}
