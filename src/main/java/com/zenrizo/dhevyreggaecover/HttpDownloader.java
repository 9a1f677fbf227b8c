/*
 * Fetches one URL into a file: it sends an optional Accept header and rejects non-2xx responses
 * and listed MIME types with IOException before any file is opened. It then copies the body in
 * listener-sized chunks and asks the listener after each chunk whether to stop. The connection is
 * disconnected and the streams closed on every exit.
 */
package com.zenrizo.dhevyreggaecover;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HttpURLConnection, reporting progress to a listener.
 */
public final class HttpDownloader {

  public interface ProgressListener {
    void setTotalBytes(long totalBytes);

    /** Returns true to stop the download. */
    boolean reportProgress(long progressBytes);

    /**
     * Sizes the copy buffer, so it must be positive; with a zero-length buffer read returns 0 and
     * the loop never reaches -1.
     */
    int getBufferSize();
  }

  private HttpDownloader() {
  }

  public static void download(String fromUri, File toFile, String acceptContentType,
                              Collection<String> unacceptableContentTypes, ProgressListener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    try {
      if (acceptContentType != null) {
        connection.setRequestProperty("Accept", acceptContentType);
      }
      int code = connection.getResponseCode();
      // Any status outside 200 to 299, such as 304 or 404, ends the download with its code and
      // message.
      if (code < 200 || code > 299) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
      }
      String contentType = connection.getContentType();
      if (contentType != null && unacceptableContentTypes != null) {
        // Drops parameters before comparing: "audio/mpeg; charset=UTF-8" becomes "audio/mpeg",
        // matched case-insensitively.
        String mimeType = contentType.split(";")[0].trim();
        for (String unacceptable : unacceptableContentTypes) {
          if (mimeType.equalsIgnoreCase(unacceptable)) {
            throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
          }
        }
      }
      // HttpURLConnection gives -1 when the length is unknown, and the listener receives that
      // value as is.
      listener.setTotalBytes(connection.getContentLength());
      File parent = toFile.getParentFile();
      if (parent != null) {
        parent.mkdirs();
      }
      boolean stopped = false;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(toFile);
      try {
        byte[] buffer = new byte[listener.getBufferSize()];
        long progress = 0;
        int count;
        while (!stopped && (count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          progress += count;
          // progress is the running total, not the chunk size: two full 4096-byte reads report
          // 4096, then 8192.
          stopped = listener.reportProgress(progress);
        }
      } finally {
        out.close();
        in.close();
      }
      if (stopped) {
        // A stopped download leaves no partial file that could later pass for a whole one.
        toFile.delete();
      }
    } finally {
      connection.disconnect();
    }
  }
}
