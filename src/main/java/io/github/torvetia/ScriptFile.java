/*
 * Reads an imported file as strict UTF-8 text within a size limit. For script import, it rejects
 * text that looks like a JSON backup before parsing the rest as a user script.
 */
package io.github.torvetia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/** 读取导入文件文本，并区分用户脚本与数据备份。 */
final class ScriptFile {
    private ScriptFile() {}

    static UserScript script(String source) {
        if (source.trim().startsWith("{"))
            throw new IllegalArgumentException("此文件是数据备份，请前往“模块设置 → 备份与恢复”导入");
        return UserScript.parse(source);
    }

    static String read(InputStream input, int limit) throws IOException {
        if (input == null) throw new IOException("无法读取文件");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The size is checked before each chunk is stored, so reading stops as soon as the
            // limit would be passed; the message shows the limit in KiB.
            if (bytes.size() + read > limit)
                throw new IOException("内容超过大小限制（" + limit / 1024 + " KiB）");
            bytes.write(buffer, 0, read);
        }
        try {
            // A fresh decoder reports malformed bytes as CharacterCodingException instead of
            // replacing them. A leading BOM is removed before the emptiness check.
            String text = StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            if (text.trim().isEmpty())
                throw new IOException("文件为空，请选择 .user.js 脚本或 JSON 备份");
            return text;
        } catch (CharacterCodingException e) {
            throw new IOException("文件不是有效的 UTF-8 文本，请转换编码后重试", e);
        }
    }

    static String read(InputStream input) throws IOException {
        return read(input, 64 * 1024 * 1024);
    }
}
