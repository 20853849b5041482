/*
 * Loads notification images on a small background pool and hands each decoded Bitmap to the caller
 * on the main thread. load submits a task that reads and decodes the URL, then posts the result to
 * the main Handler. There it is applied only if the load was not cancelled and alive reports true;
 * otherwise it is recycled. load returns a Runnable that cancels that load, and close stops the
 * pool and removes pending main-thread posts.
 */
package io.github.torvetia;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class ScriptNotificationImages {

    interface Loader {
        Bitmap load(String url,
                ScriptNetwork.Cancellation cancellation)
                throws Exception;
    }

    private final Handler main =
            new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor worker;
    private final Loader loader;

    ScriptNotificationImages() {
        // At most two loads run and 32 wait; a further load is rejected, and load returns a cancel
        // handle that does nothing.
        this(new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32),
                ReloadWorkers.named("Notification-image")),
                (url, cancellation) -> ScriptIcons
                        .decode(ScriptImageSource
                                .read(url, cancellation)));
    }

    ScriptNotificationImages(ThreadPoolExecutor worker, Loader loader) {
        this.worker = worker;
        this.loader = loader;
    }

    /**
     * Interrupts running loads, discards queued ones and removes every callback still queued on
     * this Handler.
     */
    void close() {
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    Runnable load(String url, BooleanSupplier alive,
            Consumer<Bitmap> apply) {
        ScriptNetwork.Cancellation cancellation =
                new ScriptNetwork.Cancellation();
        Future<?> future;
        try {
            future = worker.submit(() -> {
                Bitmap decoded = null;
                try {
                    cancellation.check();
                    decoded = loader.load(url, cancellation);
                } catch (Exception ignored) {
                    // A failed load simply yields no image.
                }
                final Bitmap result = decoded;
                // A failed or cancelled load posts nothing.
                if (result == null) return;
                main.post(() -> {
                    boolean completed = false;
                    try {
                        // Checked on the main thread at delivery time, so a cancel, or alive
                        // turning false between decode and delivery, still prevents apply.
                        if (!cancellation.cancelled && alive.getAsBoolean()) {
                            apply.accept(result);
                            completed = true;
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Bitmaps that were not handed over are released here.
                        if (!completed) result.recycle();
                    }
                });
            });
        } catch (RejectedExecutionException rejected) {
            // When the pool is full or shut down nothing is loaded, so cancelling has nothing to
            // do.
            return () -> {};
        }
        return () -> {
            // abort makes a pending post skip apply, cancel(true) interrupts a running read, and
            // remove drops a task still waiting in the queue, since the Future from submit is the
            // queued Runnable.
            cancellation.abort();
            future.cancel(true);
            if (future instanceof Runnable) {
                worker.remove((Runnable) future);
            }
        };
    }
}
