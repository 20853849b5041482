/*
 * Carries one download from a producer that calls `append` with Base64 chunks in order to a
 * consumer that writes them in `transferTo`. `append` checks the offset, the chunk size and
 * whether the chunk is the last one before queueing it. The queue holds only two chunks and does
 * not block, so a producer that gets ahead of the consumer gets an error. Both sides check the
 * cancellation token and the shared deadline.
 */
package io.github.torvetia;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Bounded, backpressured transport of Base64-encoded chunks to an output stream. */
final class ScriptDownloadStream {
    /**
     * 196,608 bytes encode to exactly 262,144 Base64 characters, which is the string limit checked
     * in `append`.
     */
    static final int CHUNK_BYTES = 192 * 1024;

    private final ArrayBlockingQueue<Chunk> chunks = new ArrayBlockingQueue<>(2);
    private final long size;
    private final ScriptNetwork.Cancellation cancellation;
    private final long deadline;
    private long accepted;
    private boolean ended;

    ScriptDownloadStream(long size, int timeout, ScriptNetwork.Cancellation cancellation) {
        // The upper bound is 2^53 − 1, the largest integer a double holds exactly.
        if (size < 0 || size > 9007199254740991L) {
            throw new IllegalArgumentException("无效的本地下载大小");
        }
        if (timeout < 0) throw new IllegalArgumentException("无效的本地下载超时");
        this.size = size;
        this.cancellation = cancellation;
        // A timeout of 0 means no deadline.
        this.deadline = timeout == 0
                ? Long.MAX_VALUE
                : System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
    }

    private void check() throws IOException {
        cancellation.check();
        if (System.nanoTime() >= deadline) throw new SocketTimeoutException("本地下载传输超时");
    }

    synchronized void append(long offset, String value, boolean last) throws IOException {
        check();
        // Each chunk must start exactly where the previous one ended, and nothing is accepted
        // after the last chunk.
        if (ended || offset != accepted) throw new IOException("下载数据重复或顺序错误");
        if (value.length() > 256 * 1024) throw new IOException("下载分块过大");
        final byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException error) {
            throw new IOException("下载分块编码错误", error);
        }
        long next = accepted + bytes.length;
        // `last` must be set exactly when the total reaches `size`. An empty chunk is allowed only
        // as the last one, so a size of 0 takes one empty final chunk.
        if (bytes.length > CHUNK_BYTES || next > size || last != (next == size)
                || bytes.length == 0 && !last) {
            throw new IOException("下载数据长度不匹配");
        }
        if (!chunks.offer(new Chunk(bytes, last))) {
            throw new IOException("下载分块队列已满");
        }
        // The counters move only after the chunk is queued, so a rejected chunk does not change
        // the position.
        accepted = next;
        ended = last;
    }

    long transferTo(OutputStream output, ScriptNetwork.Progress progress) throws IOException {
        long written = 0;
        while (true) {
            check();
            final Chunk chunk;
            try {
                chunk = chunks.poll(250, TimeUnit.MILLISECONDS);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IOException("下载已取消", error);
            }
            // If the poll times out, the loop goes back so cancellation and the deadline are
            // checked again while waiting.
            if (chunk == null) continue;
            check();
            output.write(chunk.bytes());
            written += chunk.bytes().length;
            progress.update(written, size);
            if (chunk.last()) {
                // Check on the consumer side that the bytes actually written match the declared
                // size.
                if (written != size) throw new IOException("下载数据不完整");
                return written;
            }
        }
    }

    private record Chunk(byte[] bytes, boolean last) {}
}
