package com.mivorio.dev528355.app506243;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page (the SHOUTcast "/7.html" of the stream's server):
 * execute(streamUrl). The page holds one line of seven values, "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title".
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {

    /**
     * Called on the main thread. On failure onError(streamUrl, code) comes first, then
     * onLoaded(null): code -1 when the page could not be read, -3 when it could not be parsed.
     */
    public interface LoadCallback {
        void onLoaded(TrackMetadata metadata);

        default void onError(String url, int code) {
        }
    }

    static final int ERROR_READ = -1;
    static final int ERROR_PARSE = -3;

    private final LoadCallback callback;
    private String url;
    private int errorCode;

    public MetadataFetchTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = readStatusPage(url);
        } catch (IOException e) {
            errorCode = ERROR_READ;
            return null;
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = ERROR_PARSE;
            return null;
        }
        metadata.urlString = url;
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onError(url, errorCode);
        }
        callback.onLoaded(metadata);
    }

    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // The server sends the stream itself, not the page, to a client that is not a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Null when the page does not hold seven values with six numbers. The title may contain
     * commas, so the line is split into at most seven parts.
     */
    private static TrackMetadata parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.status = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = values[6];
        return metadata;
    }
}
