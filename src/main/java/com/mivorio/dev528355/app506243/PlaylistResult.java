package com.mivorio.dev528355.app506243;

/**
 * The result that TrackLoader.ResultListener.onResult receives; it carries nothing.
 */
public class PlaylistResult {
}
