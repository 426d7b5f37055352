/*
 * Streams an HTTP response into a file and rejects an error status or an unwanted content type
 * before the file is opened, so a rejected response never creates or overwrites it. The listener
 * is asked in a fixed order: setTotalBytes once, then getBufferSize, then onProgress after each
 * chunk is written. A true from onProgress stops the copy. A cancelled or failed copy deletes the
 * file, and finally disconnects the connection on every path.
 */
package com.mivorio.dev528355.app506243;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP download into a file, with progress and cancel through a DownloadListener.
 */
public final class DownloadUtils {

    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long downloadedBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Downloads url into file. A response whose type is in unacceptableMimeTypes, or an HTTP
     * error, throws an IOException. A cancelled download returns with the partial file deleted.
     */
    public static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request. Every status from 400 up is thrown as an
            // IOException that carries the code and message.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after the first semicolon are dropped, so "audio/mpeg; charset=x" is
                // looked up as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type: " + mimeType);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length, so the listener must
            // accept an unknown total.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long downloadedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloadedBytes += count;
                    // The count is cumulative. If read returns 4096 and then 1000 bytes,
                    // onProgress sees 4096 and then 5096.
                    if (listener.onProgress(downloadedBytes)) {
                        cancelled = true;
                        break;
                    }
                }
            } catch (IOException ex) {
                // try-with-resources has already closed both streams when this catch runs, so the
                // partial file is deleted after it is closed.
                file.delete();
                throw ex;
            }
            // This check runs after the streams are closed, so the partial file of a cancelled
            // download is deleted once it is closed.
            if (cancelled) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
