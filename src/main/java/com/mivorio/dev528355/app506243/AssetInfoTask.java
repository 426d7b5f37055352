/*
 * Reads the tags of one asset descriptor with a MediaMetadataRetriever in doInBackground and hands
 * the resulting TrackInfo, or null, to the listener in onPostExecute. The retriever is released
 * and the descriptor closed whether reading succeeds or fails.
 */
package com.mivorio.dev528355.app506243;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset: execute(getAssets().openFd(path)). The descriptor is closed after.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones are neither read nor closed.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A descriptor the retriever cannot read gives a null result, which the listener
            // receives as is.
            return null;
        } finally {
            FileInfoTask.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
