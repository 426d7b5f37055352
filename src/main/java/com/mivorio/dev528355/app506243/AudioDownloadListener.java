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
  public final void onResult(final PlaylistResult playlist_result) {
    audio.handleTrackResult(item, playlist_result);
  }

  @Override
  public final void onStatus(final String stream_url, final int force_download) {
    // Only parse and read errors record the stream URL. Other values are ignored.
    if (force_download == MetadataFetchTask.ERROR_PARSE ||
        force_download == MetadataFetchTask.ERROR_READ) {
      audio.streamUrl = stream_url;
    }
  }
}
