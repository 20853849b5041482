/*
 * Caches compiled ad-block chunk output as JSON files in one directory, each named by a lowercase
 * hex SHA-256 key. A caller checks cacheable, builds a key with keyFor, tries read, and on a miss
 * compiles and calls write. invalidate drops one entry, and pruneExcept deletes every entry whose
 * key is not in a kept set. The key covers a schema tag, an engine fingerprint and the chunk's
 * content, so any change to them selects a different file.
 */
package io.github.torvetia;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdBlockCompiledCache {
    private static final String SCHEMA = "v1";
    /**
     * Shared bound for read and write: content over 24 MiB, or empty, is never served or stored.
     */
    static final int MAX_CHUNK_BYTES = 24 * 1024 * 1024;

    private final File dir;
    private final String engineFingerprint;

    AdBlockCompiledCache(Context context) {
        // The no-backup directory keeps cached output out of device backups.
        this(new File(context.getNoBackupFilesDir(), "adblock_compiled_cache"), engineFingerprint());
    }

    AdBlockCompiledCache(File dir, String engineFingerprint) {
        this.dir = dir;
        this.engineFingerprint = engineFingerprint == null ? "" : engineFingerprint;
    }

    private static String engineFingerprint() {
        try {
            return sha256(AdBlockEngine.resource("bundle.json"));
        } catch (Exception e) {
            // If loading or hashing the bundle throws, a fixed string is returned instead, so keys
            // can still be built but no longer change with the bundle.
            return String.valueOf(149);
        }
    }

    boolean cacheable(JSONObject chunk) {
        if (chunk == null) return false;
        String id = chunk.optString("id");
        // Chunks with no id, and the user-rules chunk, are never cached.
        return !id.isEmpty() && !"user-rules".equals(id);
    }

    String keyFor(JSONObject chunk) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            update(digest, SCHEMA);
            update(digest, engineFingerprint);
            update(digest, chunk.optString("id"));
            update(digest, chunk.optBoolean("trusted") ? "1" : "0");
            update(digest, chunk.optString("finalURL"));
            update(digest, chunk.optString("text"));
            JSONArray documents = chunk.optJSONArray("documents");
            if (documents != null) {
                for (int i = 0; i < documents.length(); i++) {
                    JSONObject document = documents.optJSONObject(i);
                    if (document == null) continue;
                    update(digest, document.optString("url"));
                    update(digest, document.optString("text"));
                }
            }
            return hex(digest.digest());
        } catch (Exception e) {
            // A null key makes read, write and invalidate return without touching disk.
            return null;
        }
    }

    String read(String key) {
        if (key == null || key.isEmpty()) return null;
        File file = new File(dir, key + ".json");
        // A missing, empty or over-limit file counts as a miss, as does any read error.
        if (!file.isFile() || file.length() <= 0 || file.length() > MAX_CHUNK_BYTES) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    void write(String key, String json) {
        if (key == null || key.isEmpty() || json == null) return;
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0 || bytes.length > MAX_CHUNK_BYTES) return;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            File temp = new File(dir, key + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(bytes);
                // The bytes are flushed to the device before the rename, and the .json name
                // appears only through the rename, so read never sees a half-written entry.
                output.getFD().sync();
            }
            // If the rename fails, the temp file is removed and nothing new is cached.
            if (!temp.renameTo(new File(dir, key + ".json"))) temp.delete();
        } catch (Exception ignored) {
        }
    }

    void invalidate(String key) {
        if (key == null || key.isEmpty()) return;
        File file = new File(dir, key + ".json");
        if (file.isFile()) file.delete();
    }

    void pruneExcept(Set<String> keys) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            // Any .tmp file is deleted, whatever keys are kept.
            if (name.endsWith(".tmp")) {
                file.delete();
                continue;
            }
            if (!name.endsWith(".json")) continue;
            // The key is the file name without .json, matching the name write gives it.
            if (!keys.contains(name.substring(0, name.length() - ".json".length()))) file.delete();
        }
    }

    private static void update(MessageDigest digest, String value) {
        digest.update((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        // A zero byte after each field keeps field boundaries distinct, so the fields "ab","c" and
        // "a","bc" hash differently.
        digest.update((byte) 0);
    }

    private static String sha256(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        char[] characters = new char[bytes.length * 2];
        char[] alphabet = "0123456789abcdef".toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xff;
            // Each byte becomes two characters, high nibble first: 0xA3 is 163, 163 >>> 4 is 10,
            // giving 'a', and 163 & 0x0f is 3, giving '3'.
            characters[i * 2] = alphabet[value >>> 4];
            characters[i * 2 + 1] = alphabet[value & 0x0f];
        }
        return new String(characters);
    }
}
