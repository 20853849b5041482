/*
 * Lets blocking network requests use a cookie store that is driven on the main thread. load and
 * save post the cookie operation to the main Handler, then block the calling thread on a
 * CompletableFuture until the operation finishes, the deadline passes or the request is cancelled.
 * A guard rechecks cancellation, the deadline and the URL's authorization before and during each
 * operation. crossSite records whether any URL passed to load left the page's site; once set it
 * stays set, and both reading and saving then pass an empty page instead of the page URL.
 */
package io.github.torvetia;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONArray;

final class ScriptNetworkCookies
        implements ScriptNetwork.CookieAccess {

    interface Authorization {
        void check(String currentUrl) throws Exception;
    }

    private final Handler main =
            new Handler(Looper.getMainLooper());
    private final ScriptCookies cookies;
    private final Supplier<Object> contents;
    private final String page;
    private final Authorization authorization;
    private final ScriptNetwork.Cancellation cancellation;
    /**
     * Sticky for this object's lifetime: a single cross-site load keeps every later load and save
     * in cross-site mode.
     */
    private boolean crossSite;

    ScriptNetworkCookies(ScriptCookies cookies,
            Supplier<Object> contents, String page,
            Authorization authorization,
            ScriptNetwork.Cancellation cancellation) {
        this.cookies = cookies;
        this.contents = contents;
        this.page = page;
        this.authorization = authorization;
        this.cancellation = cancellation;
    }

    @Override
    public String load(String url, long deadlineNanos)
            throws IOException {
        // Updated before the read, so this request already counts as cross-site.
        crossSite |= !ScriptRequestCookies.sameSite(url, page);
        JSONArray values = await(url, deadlineNanos,
                (contentsHandle, guard, callback) -> cookies
                        .networkRead(contentsHandle, url, guard, callback));
        try {
            return ScriptCookies.networkHeader(values, url,
                    crossSite ? "" : page);
        } catch (Exception error) {
            throw new IOException("无法选择请求 Cookie");
        }
    }

    @Override
    public void save(String url, List<String> values, long deadlineNanos)
            throws IOException {
        // Filtering runs on the calling thread; if no values survive, nothing is posted to the
        // main thread.
        List<Map<String, Object>> filtered = ScriptRequestCookies.response(
                values, url, crossSite ? "" : page);
        if (filtered.isEmpty()) return;
        await(url, deadlineNanos,
                (contentsHandle, guard, callback) -> cookies
                        .networkSave(contentsHandle, url, filtered,
                                guard, callback));
    }

    /**
     * Blocking the main thread here would deadlock, since the operation is posted to that same
     * thread's queue and could never run.
     */
    private JSONArray await(String url, long deadlineNanos,
            Operation operation) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("网络 Cookie 不能阻塞主线程");
        }
        CompletableFuture<JSONArray> future =
                new CompletableFuture<>();
        AtomicReference<Runnable> cleanup = new AtomicReference<>();
        // Checked before starting and passed into the operation so the cookie code can stop
        // between steps. A cancelled future, which the finally block below produces, also counts
        // as a timeout, which stops work nobody is waiting for.
        ScriptCookies.Guard guard = () -> {
            cancellation.check();
            if (System.nanoTime() >= deadlineNanos
                    || future.isCancelled()) {
                throw new SocketTimeoutException("请求超时");
            }
            authorization.check(url);
        };
        Runnable start = () -> {
            try {
                guard.check();
                cleanup.set(operation.start(contents.get(), guard,
                        (values, failure) -> {
                            // A failure text containing the same marker as this class's timeout
                            // messages becomes a SocketTimeoutException, so it surfaces as a
                            // timeout rather than a general error.
                            if (failure == null) {
                                future.complete(values);
                            } else future.completeExceptionally(
                                    failure.contains("超时")
                                            ? new SocketTimeoutException(failure)
                                            : new IOException(failure));
                        }));
                // If the caller gave up while the operation was starting, its undo Runnable runs
                // at once.
                if (future.isCancelled() || cancellation.cancelled) {
                    cleanup.get().run();
                }
            } catch (Exception error) {
                future.completeExceptionally(error);
            }
        };
        // An abort fails the future, so the blocked get returns immediately instead of waiting for
        // the deadline.
        cancellation.onAbort(() -> future.completeExceptionally(
                new IOException("请求已取消")));
        main.post(start);
        try {
            // Catches a cancellation that came before the abort hook was set.
            cancellation.check();
            // Remaining time is in nanoseconds, so 2000000000 waits up to two seconds; a deadline
            // already passed fails without waiting.
            long remaining = deadlineNanos - System.nanoTime();
            if (remaining <= 0) throw new SocketTimeoutException("请求超时");
            JSONArray values = future.get(remaining,
                    TimeUnit.NANOSECONDS);
            cancellation.check();
            return values;
        } catch (TimeoutException error) {
            throw new SocketTimeoutException("请求超时");
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("请求已取消");
        } catch (ExecutionException error) {
            // Timeouts from the guard or callback keep their type; any other failure is wrapped
            // with its cause's message.
            if (error.getCause() instanceof SocketTimeoutException) {
                throw (SocketTimeoutException) error.getCause();
            }
            throw new IOException("Chrome 网络 Cookie 操作失败："
                    + error.getCause().getMessage());
        } finally {
            // Runs on every outcome. It clears the abort hook, cancels the future so a guard still
            // in use reports a timeout, and removes a start that has not run. It then runs the
            // operation's undo Runnable on the main thread, after any start already in progress.
            cancellation.onAbort(null);
            future.cancel(false);
            main.removeCallbacks(start);
            main.post(() -> {
                Runnable removal = cleanup.get();
                if (removal != null) removal.run();
            });
        }
    }

    /**
     * Starts one cookie-store call with the contents object, the guard and a callback, and returns
     * a Runnable that undoes it; await runs that Runnable when the call is finished or abandoned.
     */
    private interface Operation {
        Runnable start(Object contents, ScriptCookies.Guard guard,
                ScriptCookies.Callback callback) throws Exception;
    }
}
