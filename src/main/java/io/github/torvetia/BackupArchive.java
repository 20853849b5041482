/*
 * Packs backup strings into a ZIP and reads them back, also accepting the older single-file JSON
 * format. write stores an optional manifest first, then each selected Part in enum order, checking
 * the running uncompressed total before each entry. read counts raw bytes through a filter and
 * peeks at two bytes for the "PK" signature. It then either passes the whole stream to
 * ScriptFile.read as legacy text, or walks the ZIP entries under one shared decompressed-size
 * budget. Either way the caller gets a Contents record.
 */
package io.github.torvetia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 备份归档格式
 *
 * 只负责把各份备份字符串装进 ZIP，或探测旧单文件 JSON。
 * 不解析各子备份内容。
 */
final class BackupArchive {
    // ZIP 内备份清单的固定文件名。
    static final String MANIFEST_FILE = "manifest.json";

    // 每项备份内容的键、展示名和 ZIP 内文件名；写入按声明顺序进行。
    enum Part {
        USERSCRIPTS("userscripts", "用户脚本"),
        ADBLOCK("adblock", "广告拦截配置"),
        CHROME("chrome", "Chrome 设置");

        final String key;
        final String title;
        final String file;

        Part(String key, String title) {
            this.key = key;
            this.title = title;
            // The file name comes from the key, so "adblock" becomes "adblock.json"; read matches
            // ZIP entry names against this exactly.
            file = key + ".json";
        }
    }

    /**
     * For a non-ZIP file, legacy holds the text and sections is empty. For a ZIP, legacy is null,
     * sections is keyed by Part, and manifest is null when no manifest entry exists.
     */
    record Contents(String legacy, Map<Part, String> sections, String manifest) {
        Contents(String legacy, Map<Part, String> sections) {
            this(legacy, sections, null);
        }
    }

    private BackupArchive() {}

    static byte[] write(Map<Part, String> parts) throws IOException {
        return write(parts, null);
    }

    static byte[] write(Map<Part, String> parts, String manifest) throws IOException {
        var output = new ByteArrayOutputStream();
        write(output, parts, manifest);
        return output.toByteArray();
    }

    static void write(OutputStream target, Map<Part, String> parts, String manifest)
            throws IOException {
        // This check runs before the ZipOutputStream is created, so an empty selection writes
        // nothing to target.
        if (parts.isEmpty()) throw new IllegalArgumentException("请至少勾选一项备份内容");
        try (var zip = new ZipOutputStream(target, StandardCharsets.UTF_8)) {
            // 写入前累计校验未压缩大小，超过 64 MiB 即拒绝。
            long generated = 0;
            // An empty manifest is skipped entirely, so a later read reports manifest as null
            // rather than empty.
            if (manifest != null && !manifest.isEmpty()) {
                byte[] bytes = manifest.getBytes(StandardCharsets.UTF_8);
                generated = bytes.length;
                if (generated > ScriptStore.MAX_BACKUP_BYTES) throw new IOException("备份内容超过 64 MiB");
                zip.putNextEntry(new ZipEntry(MANIFEST_FILE));
                zip.write(bytes);
                zip.closeEntry();
            }
            for (Part part : Part.values()) {
                if (parts.containsKey(part)) {
                    byte[] bytes = parts.get(part).getBytes(StandardCharsets.UTF_8);
                    // The limit is checked before putNextEntry, so an oversized part fails before
                    // its entry starts; entries written earlier have already reached target.
                    generated += bytes.length;
                    if (generated > ScriptStore.MAX_BACKUP_BYTES) throw new IOException("备份内容超过 64 MiB");
                    zip.putNextEntry(new ZipEntry(part.file));
                    zip.write(bytes);
                    zip.closeEntry();
                }
            }
        }
    }

    static Contents read(InputStream input) throws IOException {
        return read(input, ScriptStore.MAX_BACKUP_BYTES);
    }

    static Contents read(InputStream source, int inputLimit) throws IOException {
        if (source == null) throw new IOException("无法读取文件");
        // The wrapper counts compressed bytes, allowing inputLimit plus 1 MiB. The long literal
        // keeps the sum from overflowing int.
        var limited = new FilterInputStream(source) {
            // 统计从底层流读取的字节数，超过限制再加 1 MiB 即中止。
            long consumed;

            private void count(int bytes) throws IOException {
                if (bytes > 0 && (consumed += bytes) > inputLimit + 1_048_576L)
                    throw new IOException("备份文件超过大小限制");
            }

            @Override public int read() throws IOException {
                int value = in.read();
                // A return of -1 marks end of stream and counts as zero bytes.
                count(value < 0 ? 0 : 1);
                return value;
            }

            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = in.read(buffer, offset, length);
                // A -1 result is ignored because count only adds positive values.
                count(count);
                return count;
            }
        };
        // 试读 2 字节鉴别 ZIP 签名后原样退回，旧 JSON 解析也不会丢失首字节。
        PushbackInputStream probe = new PushbackInputStream(limited, 2);
        try {
            byte[] magic = new byte[2];
            int read = 0;
            // Reading byte by byte lets a file of zero or one byte still be pushed back intact;
            // read records how many bytes arrived.
            while (read < magic.length) {
                int count = probe.read();
                if (count == -1) break;
                magic[read++] = (byte) count;
            }
            probe.unread(magic, 0, read);
            // 没有 ZIP 签名时按旧版单文件备份读取。
            boolean zip = read == magic.length && magic[0] == 'P' && magic[1] == 'K';
            if (!zip) return new Contents(ScriptFile.read(probe, inputLimit), Collections.emptyMap());

            var parts = new EnumMap<Part, String>(Part.class);
            String manifest = null;
            try (var input = new ZipInputStream(probe, StandardCharsets.UTF_8)) {
                ZipEntry entry;
                // One budget covers all entries. With a limit of 100 and entries of 60 and 50
                // bytes, 40 remain after the first entry, and the second fails once its chunks
                // exceed 40.
                int decompressedLimit = inputLimit;
                while ((entry = input.getNextEntry()) != null) {
                    if (entry.isDirectory()) throw new IOException("ZIP 包含不支持的备份文件");
                    boolean isManifest = MANIFEST_FILE.equals(entry.getName());
                    Part part = null;
                    if (!isManifest) {
                        // Part file names are distinct, so at most one Part matches.
                        for (Part known : Part.values()) {
                            if (known.file.equals(entry.getName())) part = known;
                        }
                        if (part == null) throw new IOException("ZIP 包含不支持的备份文件");
                        if (parts.containsKey(part)) throw new IOException("ZIP 中存在重复的备份内容");
                    } else if (manifest != null) {
                        throw new IOException("ZIP 中存在重复的备份清单");
                    }
                    // 读出当前条目；所有条目的解压总量共用 inputLimit。
                    var bytes = new ByteArrayOutputStream();
                    var buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (count > decompressedLimit) throw new IOException("备份解压内容超过大小限制");
                        decompressedLimit -= count;
                        bytes.write(buffer, 0, count);
                    }
                    // Each entry's bytes are passed to ScriptFile.read again with the same
                    // inputLimit.
                    String text = ScriptFile.read(
                            new ByteArrayInputStream(bytes.toByteArray()), inputLimit);
                    if (isManifest) manifest = text;
                    else parts.put(part, text);
                    input.closeEntry();
                }
            }
            // 只有清单、没有备份内容的 ZIP 无法恢复。
            if (parts.isEmpty()) throw new IOException("ZIP 中没有可恢复的备份内容");
            return new Contents(null, parts, manifest);
        } finally {
            // Closing probe also closes source, on both paths and when an exception is thrown.
            probe.close();
        }
    }
}
