/*
 * Writes a download into the shared Downloads collection through MediaStore and can copy it to
 * another content location. The constructor inserts a hidden pending entry, open gives a buffered
 * stream into it, and publish clears the pending flag and sets the MIME type. close deletes the
 * entry unless publish succeeded, so an abandoned download leaves nothing behind. copyTo copies
 * with cancellation checks and stamps copyProgressNanos after each chunk, which another thread can
 * read through copyProgressNanos().
 */
package io.github.torvetia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

final class ScriptDownload implements AutoCloseable {
  /**
   * 256 MiB, that is 256 × 2^20 bytes.
   */
  static final long MAX_BYTES = 256L << 20;

  private final ContentResolver resolver;
  private final Uri uri;
  /**
   * Set only after the pending flag was cleared successfully; close keeps the entry only when this
   * is true.
   */
  private boolean published;
  private volatile long copyProgressNanos = System.nanoTime();

  ScriptDownload(Context context, String name) throws IOException {
    if (Build.VERSION.SDK_INT < 29)
      throw new IOException("下载需要 Android 10 或更高版本");
    resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, filename(name));
    values.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
    values.put(MediaStore.Downloads.RELATIVE_PATH,
        Environment.DIRECTORY_DOWNLOADS);
    // IS_PENDING 1 keeps the entry hidden until publish clears it.
    values.put(MediaStore.Downloads.IS_PENDING, 1);
    Uri created = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        values);
    if (created == null) throw new IOException("无法创建下载文件");
    uri = created;
  }

  long copyProgressNanos() {
    return copyProgressNanos;
  }

  void copyStarted() {
    copyProgressNanos = System.nanoTime();
  }

  static String filename(String name) {
    // Rejects blank names, . and .., more than 180 UTF-8 bytes, path separators, control
    // characters and : * ? " < > |; a valid name is returned unchanged.
    if (name == null || name.isBlank() || name.equals(".") || name.equals("..")
        || name.getBytes(StandardCharsets.UTF_8).length > 180
        || Pattern.compile("[\\\\/\\x00-\\x1f\\x7f:*?\"<>|]").matcher(name)
        .find())
      throw new IllegalArgumentException("下载名称必须是有效文件名，不能包含路径或控制字符");
    return name;
  }

  OutputStream open() throws IOException {
    OutputStream output = resolver.openOutputStream(uri, "w");
    if (output == null) throw new IOException("无法写入下载文件");
    // Buffered with 128 KiB; the caller must close it before publish so all bytes reach the entry.
    return new BufferedOutputStream(output, 128 << 10);
  }

  String publish(String contentType) throws IOException {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.IS_PENDING, 0);
    // Drops parameters, so "text/plain; charset=utf-8" becomes text/plain; a value not shaped like
    // type/subtype leaves the insert-time octet-stream type.
    String mime = contentType == null ? "application/octet-stream"
        : contentType.split(";", 2)[0].trim();
    if (mime.matches("[\\w.+-]+/[\\w.+-]+"))
      values.put(MediaStore.Downloads.MIME_TYPE, mime);
    // Exactly one row must change, otherwise the entry stays pending and close will delete it.
    if (resolver.update(uri, values, null, null) != 1)
      throw new IOException("无法完成下载文件");
    published = true;
    return uri.toString();
  }

  static String mime(String contentType) {
    // Same normalization as publish, but falls back to application/octet-stream instead of leaving
    // the value unset.
    String mime = contentType == null ? ""
        : contentType.split(";", 2)[0].trim();
    return mime.matches("[\\w.+-]+/[\\w.+-]+") ? mime
        : "application/octet-stream";
  }

  void copyTo(Uri destination, ScriptNetwork.Cancellation cancellation)
      throws IOException {
    // Only content URIs other than this entry are accepted; "wt" truncates an existing
    // destination.
    if (!"content".equals(destination.getScheme()) || uri.equals(destination))
      throw new IOException("无效的保存位置");
    cancellation.check();
    try (InputStream input = resolver.openInputStream(uri)) {
      if (input == null) throw new IOException("无法读取临时下载");
      cancellation.check();
      try (OutputStream output = resolver.openOutputStream(destination, "wt")) {
        if (output == null) throw new IOException("无法写入保存位置");
        copy(input, output, cancellation);
      }
    }
  }

  private long copy(InputStream input, OutputStream output,
      ScriptNetwork.Cancellation cancellation) throws IOException {
    byte[] buffer = new byte[128 << 10];
    long total = 0;
    while (true) {
      cancellation.check();
      int read = input.read(buffer);
      if (read < 0) break;
      // Checked before adding so total cannot wrap.
      if (total > Long.MAX_VALUE - read)
        throw new IOException("下载长度溢出");
      cancellation.check();
      output.write(buffer, 0, read);
      total += read;
      // Stamped after each written chunk, so the time since the stamp shows how long the copy has
      // gone without progress.
      copyProgressNanos = System.nanoTime();
    }
    cancellation.check();
    output.flush();
    cancellation.check();
    return total;
  }

  @Override
  public void close() {
    if (!published) try {
      // Deletion failures are ignored so close never throws.
      resolver.delete(uri, null, null);
    } catch (Exception ignored) {
    }
  }
}
