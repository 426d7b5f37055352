package com.mivorio.dev528355.app506243;

/**
 * The kind of a track, named in lower case by a screen's R.array.AudioNNNNNN_track_types:
 * "asset" (a file in the app's assets), "remote" (a file at a URL), "stream" (a live stream) and
 * "feed" (an RSS 2.0 podcast feed that the playlist manager expands into one remote track per item).
 */
public enum TrackType {
    ASSET, REMOTE, STREAM, FEED;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** True for a feed, which stands for the tracks that expanding it gives. */
    boolean isExpandable() {
        return this == FEED;
    }

    /** The type of a track-types value, e.g. "stream". */
    static TrackType fromName(String name) {
        return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
    }
}
