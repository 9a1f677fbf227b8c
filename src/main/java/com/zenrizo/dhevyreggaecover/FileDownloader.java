/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras, downloadFile works out the
 * target file and runs HttpDownloader while holding a WiFi lock, and DownloadProgressListener
 * passes progress on as it is reported. Cancel requests are caught in onStartCommand on the main
 * thread, where they set volatile flags that the worker and the listener read. Every broadcast
 * copies the request's own extras, so receivers can tell one request from another.
 */
package com.zenrizo.dhevyreggaecover;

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

  public static final String ACTION_CANCEL = "com.zenrizo.dhevyreggaecover.FileDownloader.action.CANCEL";
  private static final String BROADCAST_DOWNLOADING = "com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.DOWNLOADING";
  private static final String BROADCAST_PROGRESS = "com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.PROGRESS";
  private static final String BROADCAST_DOWNLOADED = "com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.DOWNLOADED";
  private static final String BROADCAST_ERROR = "com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.ERROR";
  private static final String BROADCAST_CANCELLED = "com.zenrizo.dhevyreggaecover.FileDownloader.broadcast.CANCELLED";
  public static final String EXTRA_FROM_URI = "com.zenrizo.dhevyreggaecover.extra.FROM_URI";
  public static final String EXTRA_TO_PATH = "com.zenrizo.dhevyreggaecover.extra.TO_PATH";
  public static final String EXTRA_OVERWRITE = "com.zenrizo.dhevyreggaecover.extra.OVERWRITE";
  public static final String EXTRA_ACCEPT_HEADER = "com.zenrizo.dhevyreggaecover.extra.ACCEPT_HEADER";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenrizo.dhevyreggaecover.extra.UNACCEPTABLE_MIME_TYPES";
  public static final String EXTRA_TIMESTAMP = "com.zenrizo.dhevyreggaecover.extra.TIMESTAMP";
  private static final String EXTRA_PROGRESS_BYTES = "com.zenrizo.dhevyreggaecover.extra.PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = "com.zenrizo.dhevyreggaecover.extra.TOTAL_BYTES";
  private static final String EXTRA_ERROR_MESSAGE = "com.zenrizo.dhevyreggaecover.extra.ERROR_MESSAGE";

  LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by a cancel or onDestroy and read on the worker thread. Once set it
   * is never reset, so after a cancel every later request in this service instance is also
   * reported as cancelled.
   */
  private volatile boolean cancelled;
  private volatile String fromUri;
  /**
   * Timestamp of the request now being handled. It is 0 when the extra is absent, and 0 turns off
   * the timestamp check in onStartCommand.
   */
  private volatile long timestamp;
  /**
   * Replaced for each download, so a cancel reaches only the download in progress.
   */
  DownloadProgressListener progressListener;

  /**
   * Returns the target file, or null when either argument is null or the download throws an
   * IOException. In the IOException case an error broadcast has already been sent.
   */
  private File downloadFile(String fromUri, String toPath, String acceptContentType, Collection<String> unacceptableContentTypes,
                           boolean overwrite, Intent srcIntent) {
    if (fromUri != null && toPath != null) {
      File toFile = new File(toPath);
      // A directory target gets a file name guessed from the URI. When no name can be guessed, an
      // unchecked exception is thrown instead of an error broadcast.
      if (toFile.isDirectory()) {
        // No Content-Disposition or MIME type is passed, so the name comes from the source address
        // alone.
        String filename = URLUtil.guessFileName(fromUri, null, null);
        if (filename != null) {
          toFile = new File(toFile, filename);
        } else {
          throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
      }

      // An existing file is returned without any download or DOWNLOADING broadcast. onHandleIntent
      // still reports it as DOWNLOADED.
      if (!overwrite) {
        // The file already exists, so don't overwrite it.
        if (toFile.exists()) {
          return toFile;
        }
      }

      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

      // Make sure the WiFi doesn't go to sleep when the screen goes dark.
      WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
      try {
        if (wifiLock != null) {
          // Without reference counting, the single release in the finally block frees the lock
          // however it was acquired.
          wifiLock.setReferenceCounted(false);
          try {
            wifiLock.acquire();
          } catch (UnsupportedOperationException e) {
            e.printStackTrace();
          }
        }

        String absolutePath = toFile.getAbsolutePath();

        // Broadcast that we're downloading.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (srcIntent != null) {
          // The source extras go in first, so the FROM_URI and TO_PATH put next override any
          // values the request carried.
          broadcastIntent.putExtras(srcIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, absolutePath);
        broadcastManager.sendBroadcast(broadcastIntent);

        // The listener gets its own copy of the intent for building progress broadcasts.
        progressListener = new DownloadProgressListener(fromUri, new Intent(srcIntent));
        HttpDownloader.download(fromUri, toFile, acceptContentType, unacceptableContentTypes, progressListener);
      } catch (IOException e) {
        e.printStackTrace();
        sendErrorBroadcast(fromUri, e.getMessage(), srcIntent);
        return null;
      } finally {
        if (wifiLock != null && wifiLock.isHeld()) {
          wifiLock.release();
        }
      }
      return toFile;
    }

    return null;
  }

  private void sendCancelledBroadcast(String fromUri, Intent srcIntent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (srcIntent != null) {
      broadcastIntent.putExtras(srcIntent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void sendErrorBroadcast(String fromUri, String message, Intent srcIntent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (srcIntent != null) {
      broadcastIntent.putExtras(srcIntent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Flags any download still running as cancelled, so the listener stops broadcasting progress.
   */
  @Override
  public void onDestroy() {
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Cancels are handled in onStartCommand. The copy that IntentService queues is only skipped
    // here.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptContentType = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // When the extra is absent, an existing file is replaced by default.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    if (fromUri == null || toPath == null) {
      sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    File file = downloadFile(fromUri, toPath, acceptContentType, unacceptableContentTypes, overwrite, intent);
    // Cancelled takes priority: a download that finished before the flag was read is still
    // reported as CANCELLED. A null file without a cancel sends nothing here, because the error
    // broadcast was already sent.
    if (cancelled) {
      sendCancelledBroadcast(fromUri, intent);
    } else if (file != null) {
      String absolutePath = file.getAbsolutePath();

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_DOWNLOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        broadcastIntent.putExtras(intent.getExtras());
      }
      broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
      broadcastIntent.putExtra(EXTRA_TO_PATH, absolutePath);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect at once instead
   * of waiting behind the running download.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
        long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        boolean timestampAllowsCancel = true;
        // A cancel issued before the current request started is ignored. For example, a cancel
        // stamped 100 against a running request stamped 200 has no effect. A 0 on either side
        // always allows the cancel.
        if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
          timestampAllowsCancel = false;
        }
        // By operator precedence, a cancel with no URI cancels whatever is running. Otherwise the
        // URI must be non-empty, equal the current one, and pass the timestamp check, so an empty
        // URI never matches.
        if (cancelFromUri == null || cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampAllowsCancel) {
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }
          sendCancelledBroadcast(fromUri, intent);
          stopSelf();
        }
      }
    }
    // The cancel intent still goes to super, so it is also queued; onHandleIntent skips it, and
    // the IntentService stops itself once the queue is done.
    return super.onStartCommand(intent, flags, startId);
  }

  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Turns download progress into PROGRESS broadcasts, each carrying the request's extras and the
   * running byte counts.
   */
  final class DownloadProgressListener implements HttpDownloader.ProgressListener {
    /** Set on the main thread by a cancel while the worker thread reports progress. */
    volatile boolean cancelled;
    private long totalBytes;
    private String fromUri;
    private Intent originalIntent;

    DownloadProgressListener(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    /**
     * Returns the cancel flag so the downloader can learn of a cancel. Once cancelled, progress
     * broadcasts stop.
     */
    @Override
    public final boolean reportProgress(long progressBytes) {
      if (!cancelled) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
          intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
      }
      return cancelled;
    }

    /**
     * For example, a 100 MiB total gives 5 MiB, while 10 MiB gives 0.5 MiB and so falls to the 2
     * MiB floor. A total of 0, before setTotalBytes is called, also gives 2 MiB.
     */
    @Override
    public final int getBufferSize() {
      // 5% of the total size, but at least 2 MiB
      return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
    }
  }
}
