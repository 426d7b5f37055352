package com.mivorio.dev528355.app506243;

/**
 * Receives the tags that FileInfoTask or AssetInfoTask read, on the main thread. The argument is
 * null when the file could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
