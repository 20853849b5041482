/*
 * Counts blocked requests per tab and keeps a running total in a Store, doing all store work on
 * one background thread. Each blocked outcome raises its tab's count and a pending delta, then
 * queues a write that passes the delta to Store.add and records the returned total. total() adds
 * saved and unsaved counts. close stops new counts, submits a last write followed by store close,
 * and waits for the thread to end.
 */
package io.github.torvetia;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

final class AdBlockCounts implements AutoCloseable {
    interface Store extends AutoCloseable {
        /**
         * Receives the unsaved delta; its return value is taken as the stored total after the add.
         */
        long add(long blocked);

        @Override
        void close();
    }

    final class Tab {
        private final AtomicLong blocked = new AtomicLong();

        long blocked() {
            return blocked.get();
        }

        void completed(String outcome) {
            if (!"blocked".equals(outcome)) return;
            synchronized (AdBlockCounts.this) {
                if (closing) return;
                blocked.incrementAndGet();
                // Pending saturates at Long.MAX_VALUE instead of wrapping.
                if (pending < Long.MAX_VALUE) pending++;
                schedule(0);
            }
        }
    }

    private final ScheduledThreadPoolExecutor writer =
            new ScheduledThreadPoolExecutor(1, ReloadWorkers.named("Adblock-statistics"));
    private final Store store;
    private final Consumer<RuntimeException> failure;
    private long saved;
    private long pending;
    private boolean loaded;
    private boolean closing;
    private boolean queued;

    AdBlockCounts(Store store, Consumer<RuntimeException> failure) {
        this.store = store;
        this.failure = failure;
        // 关闭后不再执行尚未到期的延迟写入。
        writer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // The first run persists a zero delta, which fills saved from the store and sets loaded.
        schedule(0);
    }

    synchronized long total() {
        long total = saved;
        // Saturating sum: saved of Long.MAX_VALUE - 5 with 10 pending gives Long.MAX_VALUE.
        return total <= Long.MAX_VALUE - pending ? total + pending : Long.MAX_VALUE;
    }

    synchronized boolean loaded() {
        return loaded;
    }

    private synchronized void schedule(long delay) {
        // The queued flag keeps at most one write outstanding; increments made meanwhile are
        // picked up by the follow-up write scheduled when it ends.
        if (closing || queued) return;
        queued = true;
        writer.schedule(() -> {
            boolean failed = false;
            try {
                persist();
            } catch (RuntimeException e) {
                failed = true;
                failure.accept(e);
            } finally {
                synchronized (AdBlockCounts.this) {
                    queued = false;
                    // A failure retries after one second; otherwise, new pending counts trigger an
                    // immediate next write. Once closing is set, schedule does nothing.
                    if (failed) schedule(1000);
                    else if (pending != 0) schedule(0);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void persist() {
        long delta;
        synchronized (this) {
            // The store call runs outside the lock, and only the snapshotted delta is subtracted,
            // so counts added during the call stay pending: with 3 pending, add(3) while 2 arrive
            // leaves 2.
            delta = pending;
        }
        long total = store.add(delta);
        synchronized (this) {
            saved = total;
            pending -= delta;
            loaded = true;
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (!closing) {
                closing = true;
                // 排队最终快照写入，随后关闭存储。
                writer.execute(() -> {
                    // Persist and store close share one task, so the store closes only after the
                    // last write attempt, even when that attempt throws.
                    try {
                        persist();
                    } catch (RuntimeException e) {
                        failure.accept(e);
                    } finally {
                        store.close();
                    }
                });
                writer.shutdown();
            }
        }
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // Blocks until the writer has terminated, retrying through interrupts and
                    // restoring the interrupt flag afterwards.
                    if (writer.awaitTermination(1, TimeUnit.SECONDS)) return;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }
}
