/*
 * Queues downloads with Android's DownloadManager into the public Downloads folder, optionally
 * probing the URL first to learn its final address, Content-Disposition and Content-Type. The
 * probe tries HEAD and falls back to a one-byte ranged GET, following up to five redirects by
 * hand; probe failures yield empty metadata instead of throwing. enqueue uses that metadata to
 * pick a filename, appending an extension derived from the MIME type when the name has none, and
 * throws on an invalid URL, a missing service or a rejected task.
 */
package io.github.torvetia;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

final class SystemDownloader {
  private static final String PROBE_USER_AGENT =
      "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko)"
          + " Chrome/158.0.0.0 Mobile Safari/537.36";

  static final int CONNECT_TIMEOUT_MS = 3500;
  static final int READ_TIMEOUT_MS = 3500;

  /**
   * The loop allows redirects 0 through 5, so one probe makes at most six requests.
   */
  static final int MAX_REDIRECTS = 5;

  record Metadata(String finalUrl, String contentDisposition, String contentType) {
    static Metadata empty(String url) {
      return new Metadata(url, null, null);
    }
  }

  record Task(long id, String filename) {}

  private SystemDownloader() {}

  static boolean available(Context context) {
    return context != null && context.getSystemService(DownloadManager.class) != null;
  }

  /**
   * A probe is needed only when the filename derived from the URL alone has no extension.
   */
  static boolean needsMetadataProbe(String url) {
    var filename = DownloadRequest.resolveFilename(url, url, null, null);
    return !DownloadRequest.hasExtension(filename);
  }

  static Metadata probeMetadata(String url) {
    return probeMetadata(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
  }

  static Metadata probeMetadata(String url, int connectTimeoutMs, int readTimeoutMs) {
    var requested = DownloadRequest.address(url, "GET");
    if (requested == null) return Metadata.empty(url);
    try {
      var metadata = probeWithMethod(requested, "HEAD", connectTimeoutMs, readTimeoutMs);
      if (metadata.status >= 200 && metadata.status < 300) {
        return new Metadata(
            metadata.finalUrl, metadata.contentDisposition, metadata.contentType);
      }
      // These statuses are taken as the server refusing HEAD; if the GET retry is not 2xx either,
      // the HEAD result is returned.
      if (metadata.status == 405
          || metadata.status == 501
          || metadata.status == 403
          || metadata.status == 400) {
        var fallback = probeWithMethod(requested, "GET", connectTimeoutMs, readTimeoutMs);
        if (fallback.status >= 200 && fallback.status < 300) {
          return new Metadata(
              fallback.finalUrl, fallback.contentDisposition, fallback.contentType);
        }
      }
      return new Metadata(metadata.finalUrl, metadata.contentDisposition, metadata.contentType);
    } catch (Exception unavailable) {
      // On any exception the normalized request URL is returned as the final URL.
      return Metadata.empty(requested);
    }
  }

  private static ProbeAttempt probeWithMethod(
      String requestedUrl, String method, int connectTimeoutMs, int readTimeoutMs) throws IOException {
    var current = requestedUrl;
    for (var redirects = 0; redirects <= MAX_REDIRECTS; redirects++) {
      var connection = (HttpURLConnection) new URL(current).openConnection();
      try {
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", PROBE_USER_AGENT);
        connection.setRequestProperty("Accept", "*/*");
        if ("GET".equals(method)) {
          // A range of bytes 0-0 asks for only the first byte, keeping the GET fallback small.
          connection.setRequestProperty("Range", "bytes=0-0");
        }
        var status = connection.getResponseCode();
        var metadata =
            new ProbeAttempt(
                status,
                current,
                connection.getHeaderField("Content-Disposition"),
                connection.getHeaderField("Content-Type"));
        // A non-redirect, or a redirect at the cap, returns this response, whose finalUrl is the
        // URL that produced it.
        if (!isRedirect(status) || redirects >= MAX_REDIRECTS) {
          return metadata;
        }
        var next = resolveRedirect(current, connection.getHeaderField("Location"));
        // A redirect without a usable Location ends the chain with the redirect response itself.
        if (next == null) return metadata;
        current = next;
      } finally {
        connection.disconnect();
      }
    }
    return new ProbeAttempt(0, current, null, null);
  }

  private static boolean isRedirect(int status) {
    return status == 301
        || status == 302
        || status == 303
        || status == 307
        || status == 308;
  }

  private static String resolveRedirect(String currentUrl, String location) {
    if (location == null || location.isEmpty()) return null;
    try {
      var current = new URI(currentUrl);
      var target = current.resolve(location.trim());
      var normalized = DownloadRequest.address(target.toString(), "GET");
      if (normalized == null) return null;
      // A redirect from https to http is refused, which stops the chain at the current response.
      if ("https".equalsIgnoreCase(current.getScheme())
          && normalized.regionMatches(true, 0, "http://", 0, 7)) {
        return null;
      }
      return normalized;
    } catch (Exception unavailable) {
      return null;
    }
  }

  static Task enqueue(Context context, String url, Metadata metadata) {
    var requested = DownloadRequest.address(url, "GET");
    if (requested == null) throw new IllegalArgumentException("Invalid download URL");
    var manager = context.getSystemService(DownloadManager.class);
    if (manager == null) throw new IllegalStateException("系统下载服务不可用");
    if (metadata == null) metadata = Metadata.empty(requested);
    var filename = DownloadRequest.resolveFilename(
        requested, metadata.finalUrl(), metadata.contentDisposition(), metadata.contentType());
    // For example application/pdf adds ".pdf"; generic and HTML types are skipped, and the
    // extension must be 1 to 10 letters or digits.
    if (!DownloadRequest.hasExtension(filename)) {
      var mimeType = DownloadRequest.normalizeMimeType(metadata.contentType());
      if (!mimeType.isEmpty() && !"application/octet-stream".equals(mimeType)
          && !"text/html".equals(mimeType) && !"application/xhtml+xml".equals(mimeType)) {
        var extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null && extension.matches("[A-Za-z0-9]{1,10}")) {
          filename = DownloadRequest.appendExtension(filename, "." + extension);
        }
      }
    }
    // The request uses the normalized requested URL, not the probed final URL, while the filename
    // comes from the metadata.
    var request = new DownloadManager.Request(Uri.parse(requested));
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
    request.setTitle(filename);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    var id = manager.enqueue(request);
    // A non-positive id is treated as the service refusing the task.
    if (id <= 0) throw new IllegalStateException("系统下载服务未接受任务");
    return new Task(id, filename);
  }

  private record ProbeAttempt(
      int status, String finalUrl, String contentDisposition, String contentType) {}
}
