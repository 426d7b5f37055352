package com.mivorio.dev528355.app506243;

/**
 * What a live stream's server reports about it on its status page: the listener counts, whether
 * the stream is up, its bitrate and the song playing.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    public int currentListeners;
    // Non-zero while the stream is online.
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    // The stream address the metadata was read for.
    public String urlString = "";
    String songTitle = "";

    /**
     * The one instance that stands for "no metadata"; callers compare with ==.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
