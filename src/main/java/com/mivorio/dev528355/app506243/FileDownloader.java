/*
 * Downloads one URI at a time on the IntentService worker thread, saving it either to a given file
 * or under a name guessed from the URI inside a given directory, and reports each stage as a local
 * broadcast. onHandleIntent reads the request extras and calls downloadFile, which holds a Wi-Fi
 * lock and hands the transfer to DownloadUtils.download with a DownloadProgressListener that turns
 * callbacks into progress broadcasts. Cancel requests are handled in onStartCommand on the main
 * thread, which sets the volatile cancelled flags on the service and on the listener; onProgress
 * passes the listener's flag back to DownloadUtils. currentUri and timestamp record the running
 * request so a cancel can be matched against it. Every broadcast carries the request's own extras
 * so receivers can tell requests apart.
 */
package com.mivorio.dev528355.app506243;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  /**
   * URI of the request on the worker thread, read by onStartCommand on the main thread to decide
   * whether a cancel matches; it keeps its value after the request ends.
   */
  private volatile String currentUri;
  /**
   * Set by a matching cancel or by onDestroy, reset at the start of each request, and checked
   * after downloadFile returns to choose CANCELLED over DOWNLOADED.
   */
  private volatile boolean cancelled;
  /**
   * TIMESTAMP extra of the current request, 0 when the extra is absent.
   */
  private volatile long timestamp;
  LocalBroadcastManager broadcastManager;
  /**
   * Listener of the latest download, kept so a cancel from the main thread can flag it while
   * DownloadUtils is still running; it is replaced per download, not cleared.
   */
  volatile DownloadProgressListener downloadListener;

  final class DownloadProgressListener implements DownloadUtils.DownloadListener {
    private String fromUri;
    private Intent originalIntent;
    private long totalBytes;
    /**
     * Written by onStartCommand or onDestroy on the main thread, read by onProgress on the worker
     * thread.
     */
    volatile boolean cancelled;

    DownloadProgressListener(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    /**
     * For a 100,000,000-byte file 5% is 5,000,000, which beats 2,097,152; for 10,000,000 bytes 5%
     * is 500,000, so 2 MiB is used, as it is when the total is 0.
     */
    @Override
    public final int getBufferSize() {
      // 5% of the total size, but at least 2 MiB
      return Math.max((int)(totalBytes * 0.05), 1024 * 1024 * 2);
    }

    /**
     * Once cancelled, no further progress broadcasts are sent, and true is returned to
     * DownloadUtils.
     */
    @Override
    public final boolean onProgress(long downloadedBytes) {
      if (!this.cancelled) {
        broadcastDownloadProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
      }
      return this.cancelled;
    }
  }

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Returns the target file on success or when an existing file is kept, and null for a null URI
   * or path or after an IOException; the IllegalArgumentException for an unguessable name is not
   * caught here.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
    if (fromUri == null || toPath == null) {
      return null;
    }

    File fileOrDir = new File(toPath);
    File targetFile;
    if (fileOrDir.isDirectory()) {
      // The name comes from the URI alone, since no Content-Disposition or MIME type is passed; a
      // URI ending in /files/report.pdf gives report.pdf in that directory.
      final String filename = URLUtil.guessFileName(fromUri, null, null);
      if (filename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      targetFile = new File(fileOrDir, filename);
    }
    else {
      targetFile = fileOrDir;
    }

    // In this case no DOWNLOADING broadcast is sent, yet onHandleIntent still sends DOWNLOADED for
    // the existing file.
    if (!overwrite && targetFile.exists()) {
      // We don't want to overwrite, and the file already exists
      return targetFile;
    }

    final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

    try {
      if (wifiLock != null) {
        // Not reference-counted, so the single release in finally frees it however often acquire
        // ran.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        }
        catch (UnsupportedOperationException ex) {
          // A failed acquire is only logged; the download goes on without the lock.
          ex.printStackTrace();
        }
      }

      String targetPath = targetFile.getAbsolutePath();
      broadcastDownloadingFile(fromUri, targetPath, originalIntent);

      // Stored in the field before the transfer starts so a cancel arriving mid-download can reach
      // it; it gets its own copy of the request intent.
      downloadListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
      DownloadUtils.download(fromUri, targetFile, acceptHeader, unacceptableMimeTypes, downloadListener);
      return targetFile;
    }
    catch (IOException ex) {
      ex.printStackTrace();
      // After this the method returns null, so onHandleIntent sends no DOWNLOADED broadcast, only
      // CANCELLED if a cancel came in meanwhile.
      broadcastError(fromUri, ex.getMessage(), originalIntent);
    }
    finally {
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }

    return null;
  }

  /**
   * Each broadcast helper first copies the request's extras, then puts its own keys, so FROM_URI,
   * TO_PATH and the rest override same-named request extras.
   */
  private void broadcastDownloadingFile(String fromUri, String toPath, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev528355.app506243.FileDownloader.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev528355.app506243.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloadProgress(String fromUri, long downloadedBytes, long totalBytes, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev528355.app506243.FileDownloader.broadcast.PROGRESS");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev528355.app506243.extra.PROGRESS_BYTES", downloadedBytes);
    intent.putExtra("com.mivorio.dev528355.app506243.extra.TOTAL_BYTES", totalBytes);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloadedFile(String fromUri, String toPath, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev528355.app506243.FileDownloader.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev528355.app506243.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastCancelled(String fromUri, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev528355.app506243.FileDownloader.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent);
    }
    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev528355.app506243.FileDownloader.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent);
    }
    intent.putExtra("com.mivorio.dev528355.app506243.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev528355.app506243.extra.ERROR_MESSAGE", errorMessage);
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set here because onCreate runs before onStartCommand and the worker, both of which
    // broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flags any running download so its listener returns true on the next progress callback.
    cancelled = true;
    if (downloadListener != null) {
      downloadListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A CANCEL was handled in onStartCommand; it reaches the queue only to keep the start ids.
    if ("com.mivorio.dev528355.app506243.FileDownloader.action.CANCEL".equals(intent.getAction())) {
      return;
    }
    // Cleared so a cancel for an earlier request does not carry over.
    cancelled = false;
    currentUri = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FROM_URI");
    timestamp = intent.getLongExtra("com.mivorio.dev528355.app506243.extra.TIMESTAMP", 0);
    final String toPath = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.TO_PATH");
    final String acceptHeader = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.ACCEPT_HEADER");
    final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev528355.app506243.extra.UNACCEPTABLE_MIME_TYPES");
    final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev528355.app506243.extra.OVERWRITE", true);

    // A missing URI yields an error broadcast whose FROM_URI is null.
    if (currentUri == null || toPath == null) {
      broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File targetFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // Checked first, so a download cancelled after DownloadUtils finished still reports CANCELLED,
    // not DOWNLOADED.
    if (cancelled) {
      broadcastCancelled(currentUri, intent);
    }
    else if (targetFile != null) {
      broadcastDownloadedFile(currentUri, targetFile.getAbsolutePath(), intent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals("com.mivorio.dev528355.app506243.FileDownloader.action.CANCEL")) {
        String fromUri = intent.getStringExtra("com.mivorio.dev528355.app506243.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.mivorio.dev528355.app506243.extra.TIMESTAMP", 0);
        boolean ok = true;
        // A cancel stamped 100 against a running request stamped 200 is ignored; if either stamp
        // is 0 this check does not apply.
        if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
          ok = false;
        }
        // A cancel without FROM_URI stops whatever is running; an empty FROM_URI never matches;
        // otherwise it must equal currentUri and pass the timestamp check.
        if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && ok)) {
          cancelled = true;
          if (downloadListener != null) {
            downloadListener.cancelled = true;
          }
          broadcastCancelled(currentUri, intent);
        }
      }
    }
    // Every intent goes on to IntentService, which queues it and stops the service once the queue
    // is empty.
    return super.onStartCommand(intent, flags, startId);
  }
}
