/*
 * Keeps a user-script draft as two files in a cache subdirectory named by a UUID token: an
 * editable copy written atomically through AtomicFile, and a plain copy of the source as first
 * created. create makes a fresh token and writes both copies. After that, read and write work on
 * the editable copy, original returns the first version, and delete removes both files.
 */
package io.github.torvetia;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/** 缓存目录中以 UUID 命名的脚本草稿，同时保留一份原始内容。 */
final class ScriptDraft {
    final String token;
    private final AtomicFile content;
    private final File original;

    ScriptDraft(Context context, String token) {
        // Parsing and re-printing rejects any token that is not a UUID with
        // IllegalArgumentException, and stores it in canonical lowercase form so that equal tokens
        // give equal file names.
        this.token = UUID.fromString(token).toString();
        File draftDir = new File(context.getCacheDir(), "userscript-drafts");
        if (!draftDir.isDirectory() && !draftDir.mkdirs())
            throw new IllegalStateException("无法创建草稿目录");
        content = new AtomicFile(new File(draftDir, this.token + ".user.js"));
        original = new File(draftDir, this.token + ".original");
    }

    static ScriptDraft create(Context context, String source) throws IOException {
        ScriptDraft draft = new ScriptDraft(context,
            UUID.randomUUID().toString());
        draft.write(source);
        try (FileOutputStream out = new FileOutputStream(draft.original)) {
            out.write(source.getBytes(StandardCharsets.UTF_8));
        }
        return draft;
    }

    String read() throws IOException { return new String(content.readFully(),
        StandardCharsets.UTF_8); }
    File contentFile() { return content.getBaseFile(); }
    String original() throws IOException { return new String(Files.readAllBytes(
        original.toPath()), StandardCharsets.UTF_8); }

    /**
     * AtomicFile writes to a side file and replaces the base file only in finishWrite; on failure,
     * failWrite discards the partial output and the error is rethrown, so the previous content
     * stays.
     */
    void write(String source) throws IOException {
        FileOutputStream out = content.startWrite();
        try {
            out.write(source.getBytes(StandardCharsets.UTF_8));
            content.finishWrite(out);
        } catch (IOException e) {
            content.failWrite(out);
            throw e;
        }
    }

    void delete() {
        content.delete();
        original.delete();
    }
}
