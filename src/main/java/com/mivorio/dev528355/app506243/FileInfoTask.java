/*
 * Opens a MediaMetadataRetriever on the uri in the background, builds a TrackInfo from it and
 * passes that to the listener on the main thread. A RuntimeException while opening or reading
 * gives the listener null instead. The finally block releases the retriever on every path.
 */
package com.mivorio.dev528355.app506243;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a local file (a path) or a remote file (a URL): execute(uri).
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            // A string containing "://" is opened as a URL with an empty header map. Anything else
            // is opened as a local file path.
            if (uri.contains("://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * An IOException from release is printed and swallowed, so callers of this helper never see
     * it.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
