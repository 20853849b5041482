/*
 * Collects bytes from a producer into chunks of up to 384 KiB and passes them to a consumer
 * through a two-slot queue, so the writer blocks while two chunks wait. Every write and flush
 * checks the cancellation and an absolute deadline. complete or fail marks the end and records the
 * result or error, and onReady runs after each queued chunk and at the end so the consumer can
 * poll. tee writes to a second stream before this one.
 */
package io.github.torvetia;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class ScriptResponseStream extends OutputStream {
    static final int CHUNK_BYTES = 384 * 1024;
    private final ArrayBlockingQueue<byte[]> chunks = new ArrayBlockingQueue<>(2);
    private final byte[] buffer = new byte[CHUNK_BYTES];
    private final ScriptNetwork.Cancellation cancel;
    private final long deadline;
    private final boolean immediate;
    private final Runnable onReady;
    /**
     * Count of bytes in buffer not yet queued.
     */
    private int size;
    /**
     * Volatile so a polling thread sees them.
     */
    volatile boolean done;
    volatile ScriptNetwork.Response result;
    volatile Exception failure;

    ScriptResponseStream(ScriptNetwork.Cancellation cancel, int timeout) { this(cancel, timeout, false, null); }
    ScriptResponseStream(ScriptNetwork.Cancellation cancel, int timeout, boolean immediate) { this(cancel, timeout, immediate, null); }
    ScriptResponseStream(ScriptNetwork.Cancellation cancel, int timeout, boolean immediate, Runnable onReady) {
        this.cancel = cancel;
        this.immediate = immediate;
        this.onReady = onReady;
        // timeout is in milliseconds, and a value of zero or less means no deadline.
        this.deadline = timeout <= 0 ? Long.MAX_VALUE : System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
    }

    private void signalReady() { if (onReady != null) onReady.run(); }

    private void check() throws IOException {
        cancel.check();
        if (System.nanoTime() >= deadline) throw new SocketTimeoutException("响应传输超时");
    }

    @Override public void write(int value) throws IOException { write(new byte[]{(byte) value}); }

    @Override public void write(byte[] source, int offset, int length) throws IOException {
        while (length > 0) {
            check();
            // Fills only the space left; for example with 10 bytes free and 100 to write, 10 are
            // copied and flushed, then the other 90 start a new chunk.
            int amount = Math.min(length, buffer.length - size);
            System.arraycopy(source, offset, buffer, size, amount);
            size += amount; offset += amount; length -= amount;
            if (size == buffer.length) flush();
        }
        // In immediate mode whatever one write call left is queued at once, giving chunks smaller
        // than CHUNK_BYTES.
        if (immediate && size > 0) flush();
    }

    @Override public void flush() throws IOException {
        if (size == 0) return;
        // Copied because buffer is reused for the next chunk.
        byte[] chunk = Arrays.copyOf(buffer, size);
        while (true) {
            try {
                check();
                // The short timed wait lets cancellation and the deadline be rechecked while the
                // queue is full.
                if (chunks.offer(chunk, 100, TimeUnit.MILLISECONDS)) break;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("响应传输已取消", e);
            }
        }
        size = 0;
        signalReady();
    }

    /**
     * result is set before done, so a reader that sees done also sees result.
     */
    void complete(ScriptNetwork.Response value) throws IOException { flush(); result = value; done = true; signalReady(); }
    /**
     * Queued chunks not yet polled are discarded.
     */
    void fail(Exception value) { failure = value; chunks.clear(); done = true; signalReady(); }
    byte[] poll() { return chunks.poll(); }
    /**
     * True when a chunk is waiting, or when end is requested and the stream has finished.
     */
    boolean ready(boolean end) { return !chunks.isEmpty() || done && end; }

    OutputStream tee(OutputStream backupStream) {
        return new OutputStream() {
            @Override public void write(int value) throws IOException { write(new byte[]{(byte) value}); }
            // A failing backup write stops before any bytes reach this stream's queue.
            @Override public void write(byte[] bytes, int offset, int length) throws IOException {
                backupStream.write(bytes, offset, length);
                ScriptResponseStream.this.write(bytes, offset, length);
            }
            @Override public void flush() throws IOException {
                backupStream.flush();
                ScriptResponseStream.this.flush();
            }
        };
    }
}
