package io.github.torvetia;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Locale;

/**
 * One connection to Chrome's DevTools server over its local socket: the HTTP endpoints that list
 * targets and describe the browser, and the WebSocket a target is upgraded to, carrying its
 * messages as text frames. Not thread-safe: one reader and one writer at a time.
 */
final class DevToolsWire {
    /** A message sent with send goes out in one frame of at most this many bytes. */
    static final int FRAME_BYTES = 1024 * 1024;
    private static final int MAX_MESSAGE_BYTES = 64 * 1024 * 1024;
    private static final int MAX_HEADER_BYTES = 64 * 1024;
    private static final SecureRandom random = new SecureRandom();

    private final InputStream in;
    private final OutputStream out;

    DevToolsWire(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** The JSON array of debuggable targets (GET /json/list). */
    String targets() throws IOException {
        return get("/json/list");
    }

    /** The browser's description, with its webSocketDebuggerUrl (GET /json/version). */
    String version() throws IOException {
        return get("/json/version");
    }

    /** Turns this connection into the WebSocket of the target at path, e.g. /devtools/page/7. */
    void upgrade(String path) throws IOException {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        String key = Base64.getEncoder().encodeToString(nonce);
        write("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n");
        String head = readHead();
        if (!head.startsWith("HTTP/1.1 101")) {
            throw new IOException("DevTools 升级被拒绝：" + head.lines().findFirst().orElse(""));
        }
        String accept = header(head, "sec-websocket-accept");
        String expected = Base64.getEncoder().encodeToString(sha1(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"));
        if (!expected.equals(accept)) throw new IOException("DevTools 升级应答无效");
    }

    /** Sends a message in a single frame; a message over FRAME_BYTES needs sendLarge. */
    void send(String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > FRAME_BYTES) throw new IOException("DevTools 消息过大");
        frame(0x1, true, bytes, 0, bytes.length);
        out.flush();
    }

    /** Sends a message of any size up to the limit, split into frames of FRAME_BYTES. */
    void sendLarge(String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_MESSAGE_BYTES) throw new IOException("DevTools 消息过大");
        int offset = 0;
        do {
            int length = Math.min(FRAME_BYTES, bytes.length - offset);
            frame(offset == 0 ? 0x1 : 0x0, offset + length == bytes.length, bytes, offset, length);
            offset += length;
        } while (offset < bytes.length);
        out.flush();
    }

    /**
     * The next whole text message. Pings are answered, pongs skipped; a close frame or the end of
     * the stream fails with an IOException.
     */
    String receive() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        boolean started = false;
        while (true) {
            int first = readByte();
            int second = readByte();
            boolean fin = (first & 0x80) != 0;
            int opcode = first & 0x0f;
            long length = second & 0x7f;
            if (length == 126) length = (readByte() << 8) | readByte();
            else if (length == 127) {
                length = 0;
                for (int index = 0; index < 8; index++) length = (length << 8) | readByte();
            }
            byte[] mask = null;
            if ((second & 0x80) != 0) {
                mask = new byte[4];
                readFully(mask);
            }
            if (length < 0 || message.size() + length > MAX_MESSAGE_BYTES) throw new IOException("DevTools 消息过大");
            byte[] payload = new byte[(int) length];
            readFully(payload);
            if (mask != null) {
                for (int index = 0; index < payload.length; index++) payload[index] ^= mask[index & 3];
            }
            switch (opcode) {
                case 0x8 -> throw new EOFException("DevTools 连接已关闭");
                case 0x9 -> {
                    frame(0xA, true, payload, 0, payload.length);
                    out.flush();
                }
                case 0xA -> {
                }
                case 0x1, 0x2, 0x0 -> {
                    if ((opcode == 0x0) != started) throw new IOException("DevTools 分片顺序无效");
                    started = true;
                    message.write(payload);
                    if (fin) return message.toString(StandardCharsets.UTF_8);
                }
                default -> throw new IOException("DevTools 帧类型无效：" + opcode);
            }
        }
    }

    private String get(String path) throws IOException {
        write("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nAccept: application/json\r\n\r\n");
        String head = readHead();
        if (!head.startsWith("HTTP/1.1 200") && !head.startsWith("HTTP/1.0 200")) {
            throw new IOException("DevTools 请求失败：" + head.lines().findFirst().orElse(""));
        }
        String length = header(head, "content-length");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (length != null) {
            long size = Long.parseLong(length.trim());
            if (size < 0 || size > MAX_MESSAGE_BYTES) throw new IOException("DevTools 应答过大");
            byte[] bytes = new byte[(int) size];
            readFully(bytes);
            body.write(bytes);
        } else {
            // Without a length the body runs to the end of the connection.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                body.write(buffer, 0, read);
                if (body.size() > MAX_MESSAGE_BYTES) throw new IOException("DevTools 应答过大");
            }
        }
        return body.toString(StandardCharsets.UTF_8);
    }

    private void frame(int opcode, boolean fin, byte[] payload, int offset, int length) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream(length + 14);
        frame.write((fin ? 0x80 : 0) | opcode);
        // Frames from a client are always masked.
        if (length < 126) {
            frame.write(0x80 | length);
        } else if (length <= 0xffff) {
            frame.write(0x80 | 126);
            frame.write(length >>> 8);
            frame.write(length);
        } else {
            frame.write(0x80 | 127);
            for (int shift = 56; shift >= 0; shift -= 8) frame.write((int) ((long) length >>> shift));
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int index = 0; index < length; index++) frame.write(payload[offset + index] ^ mask[index & 3]);
        frame.writeTo(out);
    }

    private void write(String request) throws IOException {
        out.write(request.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private String readHead() throws IOException {
        return readHead(in, MAX_HEADER_BYTES);
    }

    /** An HTTP status or request line and its headers, up to the blank line that ends them. */
    static String readHead(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int value = in.read();
            if (value < 0) throw new EOFException("DevTools 连接已关闭");
            head.write(value);
            matched = value == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : value == '\r' ? 1 : 0;
            if (head.size() > maxBytes) throw new IOException("DevTools 应答头过大");
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    /** The value of a header in an HTTP head, by its lower-case name, or null. */
    static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private int readByte() throws IOException {
        int value = in.read();
        if (value < 0) throw new EOFException("DevTools 连接已关闭");
        return value;
    }

    private void readFully(byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int read = in.read(buffer, offset, buffer.length - offset);
            if (read < 0) throw new EOFException("DevTools 连接已关闭");
            offset += read;
        }
    }

    private static byte[] sha1(String value) {
        try {
            return java.security.MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.US_ASCII));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
