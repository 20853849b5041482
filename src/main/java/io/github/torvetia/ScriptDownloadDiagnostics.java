/*
 * Verifies and then removes the files produced by a download self-test. As each test download
 * finishes, `record` stores its content URI and display name. `verify` builds the exact bytes
 * expected for each test file name and reads every recorded URI through the content resolver to
 * compare them. It then checks that no abort, cancel or pending save-as row is left in MediaStore
 * Downloads. Whether verification passes or fails, it ends by calling `close`, which deletes every
 * recorded URI except the save-as files and forgets each one it deleted. Verification needs
 * Android 10 or later.
 */
package io.github.torvetia;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Checks and cleans up diagnostic test downloads. */
final class ScriptDownloadDiagnostics implements AutoCloseable {
    /**
     * Used for the content resolver, to open, query and delete download URIs.
     */
    private final Context context;
    /**
     * Every test file name is this prefix plus a fixed suffix, such as "-direct.bin".
     */
    private final String prefix;
    /**
     * When true, the save-as file is also expected, and the save-as and save-as-cancel leftovers
     * are also checked.
     */
    private final boolean savePicker;
    /**
     * When true, `verify` fails unless the large capacity file was recorded.
     */
    private final boolean heavy;
    /**
     * Maps content URI to display name and keeps insertion order. Recording the same URI again
     * replaces its name, so a URI is read at most once.
     */
    private final Map<String, String> files = new LinkedHashMap<>();

    /**
     * Builds a diagnostics run that requires the large capacity download.
     */
    ScriptDownloadDiagnostics(Context context, String prefix, boolean savePicker) {
        this(context, prefix, savePicker, true);
    }

    ScriptDownloadDiagnostics(Context context,
                              String prefix,
                              boolean savePicker,
                              boolean heavy) {
        this.context = context;
        this.prefix = prefix;
        this.savePicker = savePicker;
        this.heavy = heavy;
    }

    /**
     * Download callbacks may call this on other threads, so it shares the instance lock with the
     * snapshot in `verify` and with `close`.
     */
    synchronized void record(String filename, String uri) {
        files.put(uri, filename);
    }

    /** Verifies the bytes of every recorded test download and that no pending or cancelled files remain. */
    void verify() throws Exception {
        // Each expected entry is removed when its file is matched, so whatever is left at the end
        // was never received.
        final Map<String, byte[]> expected = new LinkedHashMap<>();
        final byte[] direct = new byte[300 * 1024];
        // Byte i is the low 8 bits of i*31+7. For example, i=9 gives 286, which is stored as 30.
        for (int i = 0; i < direct.length; i++) direct[i] = (byte) (i * 31 + 7);
        expected.put(prefix + "-direct.bin", direct);
        expected.put(prefix + "-object.txt",
                     "网页 Blob 下载 ".concat(new String(Character.toChars(0x1F600)))
                                      .getBytes(StandardCharsets.UTF_8));
        expected.put(prefix + "-data.txt",
                     "data 下载 中文 ".concat(new String(Character.toChars(0x1F600)))
                                      .getBytes(StandardCharsets.UTF_8));
        expected.put(prefix + "-http.json",
                     "{\"ok\":true,\"source\":\"builtin\"}"
                             .getBytes(StandardCharsets.UTF_8));
        // The save-as file counts only when the picker test ran.
        if (savePicker) {
            expected.put(prefix + "-saveas.txt",
                         "保存位置 中文 ".concat(new String(Character.toChars(0x1F600)))
                                           .getBytes(StandardCharsets.UTF_8));
        }
        final Map<String, String> seen;
        // A copy taken under the lock lets the slow reads below run without blocking `record`.
        synchronized (this) {
            seen = new LinkedHashMap<>(files);
        }
        try {
            // Even on this early failure, the `finally` block still calls `close`, so recorded
            // files are deleted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                throw new IOException("下载验证需要 Android 10 或更高版本");
            }
            boolean capacitySeen = false;
            for (Map.Entry<String, String> entry : seen.entrySet()) {
                // The capacity file is not held in memory. It is checked as a stream against the
                // same i*31+7 pattern over its whole length.
                if (entry.getValue().equals(prefix + "-capacity.bin")) {
                    if (capacitySeen) throw new IOException("重复的大文件测试下载");
                    try (InputStream input = context.getContentResolver()
                            .openInputStream(Uri.parse(entry.getKey()))) {
                        if (input == null) throw new IOException("无法读取大文件测试下载");
                        byte[] buffer = new byte[32 * 1024];
                        long offset = 0L;
                        int read;
                        while ((read = input.read(buffer)) >= 0) {
                            for (int i = 0; i < read; i++) {
                                byte actual = buffer[i];
                                // The offset is a long because the file is larger than any array
                                // would allow. Masking to 0xff gives the same byte as the cast
                                // used for the direct file.
                                byte required = (byte) (((offset + i) * 31L + 7L) & 0xff);
                                if (actual != required) {
                                    throw new IOException("大文件内容不一致");
                                }
                            }
                            offset += read;
                        }
                        // The length must be exactly 33 MiB plus one byte, which is 34,603,009
                        // bytes. This is just over the 32 MiB limit named in the message further
                        // down.
                        if (offset != 33L * 1024 * 1024 + 1) {
                            throw new IOException("大文件长度不一致");
                        }
                    }
                    capacitySeen = true;
                    continue;
                }
                // A name that was not expected, or a second URI carrying a name already matched,
                // finds no entry and fails.
                byte[] required = expected.remove(entry.getValue());
                if (required == null) {
                    throw new IOException("出现非预期或重复的测试下载");
                }
                try (InputStream input = context.getContentResolver()
                        .openInputStream(Uri.parse(entry.getKey()))) {
                    if (input == null) throw new IOException("无法读取测试下载文件");
                    byte[] buffer = new byte[8192];
                    int offset = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked before the comparison, so a file longer than expected fails
                        // without reading past the end of the required array.
                        if (offset + read > required.length)
                            throw new IOException("测试下载文件长度错误");
                        for (int i = 0; i < read; i++) {
                            if (buffer[i] != required[offset + i])
                                throw new IOException("测试下载文件内容错误");
                        }
                        offset += read;
                    }
                    // Catches a file that ended early.
                    if (offset != required.length) throw new IOException("测试下载文件不完整");
                }
            }
            if (!expected.isEmpty()) {
                throw new IOException(
                        "未收到全部测试下载文件：" + expected.size());
            }
            // Without the heavy flag, a missing capacity file is accepted. If one is present, it
            // is still checked above.
            if (heavy && !capacitySeen) throw new IOException("未收到超过 32 MiB 的测试下载");
            // These queries run only after every expected file has matched.
            for (String suffix : savePicker
                    ? new String[]{"-abort.bin", "-saveas.txt", "-saveas-cancel.txt"}
                    : new String[]{"-abort.bin"}) {
                // Any row with the abort or cancel name counts as a leftover. For save-as, only a
                // row still marked IS_PENDING=1 counts, because the finished file is expected to
                // remain.
                try (Cursor cursor = context.getContentResolver().query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Downloads._ID},
                        MediaStore.Downloads.DISPLAY_NAME + "=?"
                                + (suffix.equals("-saveas.txt")
                                   ? " AND " + MediaStore.Downloads.IS_PENDING + "=1" : ""),
                        new String[]{prefix + suffix}, null)) {
                    // A failed query counts as a leftover as well.
                    if (cursor == null || cursor.moveToFirst()) {
                        throw new IOException("测试下载的临时或取消文件仍有残留");
                    }
                }
            }
        } finally {
            // Cleanup runs on success and failure alike. If it fails, its exception replaces the
            // one thrown by verification.
            close();
        }
    }

    @Override
    public void close() throws IOException {
        final ArrayList<String> snapshot;
        // The set of URIs to delete is chosen under the lock, and the deletes themselves run
        // outside it.
        synchronized (this) {
            snapshot = new ArrayList<>();
            files.forEach((uri, name) -> {
            // The save-as files are written to a location the user picked, so they are left in
            // place and stay in the map.
            if (!name.equals(prefix + "-saveas.txt")
                    && !name.equals(prefix + "-saveas-cancel.txt")) {
                snapshot.add(uri);
            }
        });
        }
        // If several deletes fail, only the most recent failure is thrown.
        IOException cleanup = null;
        for (String uri : snapshot) {
            try {
                context.getContentResolver().delete(Uri.parse(uri), null, null);
                synchronized (this) {
                    // Only URIs deleted without an exception are forgotten, so a failed one is
                    // tried again on the next `close`.
                    files.remove(uri);
                }
            } catch (Exception e) {
                cleanup = new IOException("清理测试下载失败", e);
            }
        }
        if (cleanup != null) throw cleanup;
    }
}
