/*
 * Lets a script download be saved to a location the user chooses, using the system create-document
 * picker on a registered host activity. `show` starts the picker and stores a `Pending` in the
 * static `ACTIVE` map, keyed by its request code. Each pending request's monitor runs on the main
 * looper every 250 ms and ends it when the page becomes invalid or a timeout passes. The host
 * passes its activity result to `result`, which copies the download on a worker thread and posts
 * the outcome back to the main looper. `Pending.finish` runs at most once per request. While a
 * copy is running, the worker thread takes over closing the file and removing the map entry.
 */
package io.github.torvetia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class ScriptDownloadPicker {
    /**
     * `completeUri` is non-null only when the copy succeeds. Every failure passes null with an
     * error message; `timedOut` is true only for the two timeouts in `check`.
     */
    interface Callback {
        void finish(String completeUri, String error, boolean interrupted, boolean timedOut);
    }

    /**
     * Time allowed for the user to choose a location, measured from when the `Pending` is created.
     */
    private static final long SELECTION_TIMEOUT_MILLIS = 300_000L;
    /**
     * While copying, the timeout counts from the file's last copy progress, not from the start, so
     * a slow copy that keeps moving never times out.
     */
    private static final long COPY_IDLE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(60);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A plain `HashMap`; the worker thread never touches it directly and posts to `MAIN` instead.
     */
    private static final Map<Integer, Pending> ACTIVE = new HashMap<>();
    private static final Set<Class<?>> HOSTS = ConcurrentHashMap.newKeySet();
    /**
     * Codes start at 0x7200 (29184) and are never reused. `show` refuses once the counter passes
     * `Short.MAX_VALUE`, which allows 3584 requests per process.
     */
    private static int sequence = 0x7200;

    private static final class Pending {
        final Object owner;
        final WeakReference<Activity> activity;
        final ScriptDownload file;
        final ScriptNetwork.Cancellation cancel;
        final BooleanSupplier allowed;
        final Callback callback;
        final int code;
        final Runnable monitor = this::check;
        long deadline = SystemClock.elapsedRealtime() + SELECTION_TIMEOUT_MILLIS;
        boolean selecting;
        boolean copying;
        boolean done;

        Pending(
                Object owner,
                Activity activity,
                ScriptDownload file,
                ScriptNetwork.Cancellation cancel,
                BooleanSupplier allowed,
                Callback callback,
                int code
        ) {
            this.owner = owner;
            this.activity = new WeakReference<>(activity);
            this.file = file;
            this.cancel = cancel;
            this.allowed = allowed;
            this.callback = callback;
            this.code = code;
        }

        /**
         * The request stays valid only while it is not cancelled, the activity is still reachable
         * and not finishing or destroyed, and the caller's `allowed` check passes.
         */
        boolean valid() {
            Activity value = activity.get();
            return !cancel.cancelled
                    && value != null
                    && !value.isFinishing()
                    && !value.isDestroyed()
                    && allowed.getAsBoolean();
        }

        void check() {
            if (done) return;
            try {
                if (!valid()) {
                    finish(null, "页面已离开或下载已取消", true);
                    return;
                }
                // Before the copy starts, the fixed deadline for choosing a location applies.
                // After it starts, only idle time since the last progress counts.
                boolean timeout = copying
                        ? System.nanoTime() - file.copyProgressNanos() >= COPY_IDLE_TIMEOUT_NANOS
                        : SystemClock.elapsedRealtime() >= deadline;
                if (timeout) {
                    finish(null, "保存操作超时", false, true);
                    return;
                }
                // Reschedules itself. It stops only once `finish` has set `done` and removed this
                // callback.
                MAIN.postDelayed(monitor, 250);
            } catch (RuntimeException error) {
                // An exception from the `allowed` supplier ends the request as an error, so the
                // monitor cannot stop silently.
                finish(null, "保存授权检查失败", false);
            }
        }

        void finish(String uri, String error, boolean interrupted) {
            finish(uri, error, interrupted, false);
        }

        void finish(String uri, String error, boolean interrupted, boolean timeout) {
            if (done) return;
            done = true;
            MAIN.removeCallbacks(monitor);
            // Only errors abort the cancellation token; a successful save leaves it untouched.
            if (error != null) cancel.abort();
            Activity value = activity.get();
            // Closes the picker if it is still open, for example after a timeout or when the page
            // leaves.
            if (selecting && value != null) {
                try { value.finishActivity(code); } catch (RuntimeException ignored) {}
            }
            selecting = false;
            // While a copy is running, the worker thread closes the file, and the posted task
            // removes the map entry once `copying` is cleared.
            if (!copying) {
                ACTIVE.remove(code);
                file.close();
            }
            callback.finish(uri, error, interrupted, timeout);
        }
    }

    /**
     * `supported` accepts an activity only if it is an instance of one of the registered classes.
     */
    static void host(Class<?> type) {
        HOSTS.add(type);
    }

    static boolean busy() {
        return !ACTIVE.isEmpty();
    }

    static boolean supported(Activity activity) {
        return HOSTS.stream().anyMatch(type -> type.isInstance(activity));
    }

    static void show(
            Object owner,
            Activity activity,
            ScriptDownload file,
            String name,
            String mime,
            ScriptNetwork.Cancellation cancel,
            BooleanSupplier allowed,
            Callback callback
    ) {
        if (!supported(activity)) {
            throw new IllegalStateException("保存位置选择的 Chrome 回调入口不可用");
        }
        // Requiring window focus ties the picker to the tab the user is actually looking at.
        if (activity.isDestroyed() || activity.isFinishing() || !activity.hasWindowFocus()) {
            throw new IllegalStateException("请选择来源标签页后再下载");
        }
        // Only one picker may be open per activity, because results are matched by both request
        // code and activity.
        for (Pending pending : ACTIVE.values()) {
            if (pending.activity.get() == activity) {
                throw new IllegalStateException("当前窗口已有保存操作，请完成后重试");
            }
        }
        // At most four requests may be active at once.
        if (ACTIVE.size() >= 4 || sequence > Short.MAX_VALUE) {
            throw new IllegalStateException("保存操作过多，请稍后重试或重启 Chrome");
        }
        Pending pending = new Pending(owner, activity, file, cancel, allowed, callback, sequence++);
        ACTIVE.put(pending.code, pending);
        try {
            activity.startActivityForResult(intent(name, mime), pending.code);
            // `selecting` is set only after the launch succeeds, so `finish` asks to close a
            // picker only when one was started.
            pending.selecting = true;
            MAIN.post(pending.monitor);
        } catch (RuntimeException error) {
            // The monitor has not been posted yet, so removing the entry fully undoes the failed
            // launch.
            ACTIVE.remove(pending.code);
            throw error;
        }
    }

    static Intent intent(String name, String mime) {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(ScriptDownload.mime(mime))
                .putExtra(Intent.EXTRA_TITLE, ScriptDownload.filename(name))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Returns false when the code is unknown or belongs to another activity, meaning the result
     * was not handled here. Results that arrive late or more than once are swallowed.
     */
    static boolean result(Activity activity, int code, int resultCode, Intent data) {
        Pending pending = ACTIVE.get(code);
        if (pending == null || pending.activity.get() != activity) return false;
        if (pending.copying || pending.done) return true;
        pending.selecting = false;
        if (resultCode != Activity.RESULT_OK) {
            pending.finish(null, "已取消保存", true);
            return true;
        }
        final Uri target;
        try {
            target = DocumentResult.singleUri(data);
            if (!pending.valid()) throw new IllegalStateException("页面已离开或脚本已停用");
            // `copying` is set before the thread exists, so any `finish` from here on leaves the
            // file and the map entry to the copy path.
            pending.copying = true;
            pending.file.copyStarted();
            Thread thread = ReloadWorkers.thread(() -> {
                String error = null;
                try {
                    pending.file.copyTo(target, pending.cancel);
                } catch (Exception failure) {
                    error = failure.getMessage() == null ? "保存文件失败" : failure.getMessage();
                } finally {
                    // The file is closed whether the copy succeeds or fails.
                    pending.file.close();
                }
                String copied = error;
                MAIN.post(() -> {
                    pending.copying = false;
                    // The request was already ended during the copy, for example by a timeout or
                    // by `destroyed`. That `finish` skipped removing the entry because `copying`
                    // was true, so it is removed here.
                    if (pending.done) {
                        ACTIVE.remove(pending.code);
                        return;
                    }
                    try {
                        if (!pending.valid()) {
                            pending.finish(null, "页面已离开或下载已取消", true);
                        } else {
                            pending.finish(copied == null ? target.toString() : null, copied, false);
                        }
                    } catch (RuntimeException failure) {
                        pending.finish(null, "保存授权检查失败", false);
                    }
                });
            }, "Script-download-save");
            thread.setDaemon(true);
            try {
                thread.start();
            } catch (RuntimeException error) {
                // Clearing the flag lets the `finish` in the catch below close the file and remove
                // the entry itself.
                pending.copying = false;
                throw error;
            }
        } catch (Exception error) {
            pending.finish(null, error.getMessage() == null ? "保存文件失败" : error.getMessage(), false);
        }
        return true;
    }

    static void destroyed(Activity activity) {
        // The loop runs over a copy because `finish` removes entries from `ACTIVE` while it
        // iterates.
        for (Pending pending : new ArrayList<>(ACTIVE.values())) {
            if (pending.activity.get() == activity) {
                pending.finish(null, "来源窗口已关闭，保存已取消", true);
            }
        }
    }

    /**
     * Ends every request started for this owner. Requests that are mid-copy are marked done, and
     * their copy thread still finishes on its own.
     */
    static void cancelOwner(Object owner) {
        for (Pending pending : new ArrayList<>(ACTIVE.values())) {
            if (pending.owner == owner) {
                pending.finish(null, "下载引擎已关闭", true);
            }
        }
    }
}
