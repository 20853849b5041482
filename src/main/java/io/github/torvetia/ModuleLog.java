/*
 * Keeps an in-memory diagnostic log in three bounded, insertion-ordered tables: events and errors
 * keyed by EventKey, network requests, and script outputs. The last two are keyed by an id taken
 * from a revision counter. Every change goes through changed(), which bumps the revision, notifies
 * listeners and asks a single writer thread to save a snapshot after a short delay. The first save
 * reads the attached Store and merges its rows in through restore, dropping rows older than seven
 * days. attach must be called once before anything is saved. close cancels the pending save, runs
 * one last save, closes the store and waits for the writer thread to end.
 */
package io.github.torvetia;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

/**
 * All fields are guarded by the object monitor and shared with the writer thread. Store reads and
 * writes happen outside the monitor, so callers that log are not blocked by storage I/O.
 */
final class ModuleLog implements AutoCloseable {
    /**
     * counts() and exportLog treat ERROR and WARN as errors and warnings. The export prints the
     * enum name, not the label.
     */
    enum Level { ERROR("错误"), WARN("警告"), INFO("信息"), DEBUG("调试"); final String label; Level(String label) { this.label = label; } }
    /**
     * EVENT and ERROR rows live in the events map, REQUEST rows in requests, and OUTPUT rows in
     * scriptOutputs. history() and restore route rows by this value.
     */
    enum Kind { EVENT, ERROR, REQUEST, OUTPUT }
    enum Source {
        MODULE("模块"), NATIVE("原生桥"), SCRIPT("用户脚本"), ADBLOCK("广告拦截"), MCP("MCP 桥接");
        final String label;
        Source(String l) { label = l; }
    }

    /**
     * id stays fixed when an entry is folded or completed, while order moves to the latest
     * revision. Sorting by order therefore shows the most recently touched entry first. count is
     * the number of occurrences folded into the entry.
     */
    record Entry(long id, long order, long time, Level level, Kind kind, Source source, String title,
                 String status, String context, String targetUrl, String rule, String details, long count) {
        /**
         * Nulls become defaults and every text field is clipped, so stored entries never hold null
         * or oversized strings. For example, 20000 characters of details become the first 16371
         * characters plus the 13-character marker, 16384 in total.
         */
        Entry {
            level = level == null ? Level.INFO : level;
            kind = kind == null ? Kind.EVENT : kind;
            source = source == null ? Source.MODULE : source;
            title = clip(title == null ? "" : title, 512);
            status = clip(status == null ? "" : status, 256);
            context = clip(context == null ? "" : context, 1024);
            targetUrl = clip(targetUrl == null ? "" : targetUrl, 1024);
            rule = clip(rule == null ? "" : rule, 512);
            details = clip(details == null ? "" : details, 16 * 1024);
        }
    }

    /**
     * This is the unit a Store reads and writes: the recording flag plus every row, sorted by
     * order.
     */
    record History(boolean recording, List<Saved> rows) {
    }

    /**
     * subject is the EventKey subject for events and errors and is empty for requests and outputs.
     * restore rebuilds the key from it.
     */
    record Saved(Kind kind, String subject, Entry entry) {
    }

    record Counts(int total, int errors, int warnings, int outputs, int requests) {
    }

    /**
     * read is called on the writer thread before the first write, and again on each retry until a
     * read succeeds. close is called from the final task queued by ModuleLog.close.
     */
    interface Store extends AutoCloseable {
        History read();

        void write(History history);

        @Override
        void close();
    }

    // 발생 키가 같으면 하나의 항목으로 접힌다. 오류는 0, 접히는 이벤트는 -1, 그 밖은 리비전을 쓴다.
    private record EventKey(long occurrence, Source source, String subject, String title, String fingerprint) {
    }

    /**
     * Insertion order doubles as age, because addEvent removes a key before putting it back. The
     * first key is therefore the least recently touched, and trim drops it first.
     */
    private final LinkedHashMap<EventKey, Entry> events = new LinkedHashMap<>();
    /**
     * Keys are ids taken as revision + 1. complete re-inserts an entry so it moves to the end.
     */
    private final LinkedHashMap<Long, Entry> requests = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Entry> scriptOutputs = new LinkedHashMap<>();
    /**
     * Listeners run on the calling thread, inside the monitor, after every change, including
     * changes made on the writer thread.
     */
    private final Set<Runnable> listeners = new HashSet<>();

    private Store store;
    private ScheduledThreadPoolExecutor writer;
    private ScheduledFuture<?> pendingTask;
    private Consumer<RuntimeException> persistenceFailure;
    /**
     * Until this is set, persist reads the store and merges it before writing, so stored history
     * is not overwritten by memory-only state.
     */
    private boolean loaded;
    /**
     * Set by clear. When set, restore keeps only the stored recording flag and discards the stored
     * rows.
     */
    private boolean clearedBeforeLoad;
    private boolean closing;
    /**
     * True while a save task is waiting or running. schedule uses it to keep at most one task
     * queued.
     */
    private boolean queued;
    /**
     * Bumped by every change. New ids and orders are revision + 1, so each new or touched entry
     * sorts after all earlier ones.
     */
    private long revision;
    /**
     * This is the revision captured by the last successful write. It starts at -1 so it can never
     * equal a revision before the first write.
     */
    private long persistedRevision = -1L;
    private int scriptOutputChars;
    /**
     * Gates diagnostic(), begin() and the logging of successful network results.
     */
    private boolean recording;
    /**
     * Once the caller sets recording, the value loaded from storage no longer overrides it.
     */
    private boolean recordingEdited;
    /**
     * Empty while saving works. Otherwise it holds a message shown after a failed save.
     */
    private String storageProblem = "";

    static final int LIMIT_EVENTS = 500;
    static final int LIMIT_REQUESTS = 2_000;
    static final int LIMIT_OUTPUTS = 300;
    /**
     * Characters are counted as title length plus details length of each output entry.
     */
    static final int LIMIT_OUTPUT_CHARS = 256 * 1024;
    // 제한을 넘는 기록은 가장 오래된 것부터 지운다. 불러올 때 기간을 넘긴 항목은 버린다.
    static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * Throws if a store was already attached or close has run. The single named writer thread then
     * runs every save, and schedule(0) starts the first load-and-write at once.
     */
    synchronized void attach(Store attachedStore, Consumer<RuntimeException> onFailure) {
        if (store != null || closing) throw new IllegalStateException("Log store already attached or closed");
        store = attachedStore;
        persistenceFailure = onFailure;
        writer = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "Module-log"));
        // With false, shutdown discards delayed tasks still waiting in the queue. close flips this
        // so its final save survives shutdown.
        writer.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // This makes a cancelled pending save leave the queue immediately instead of waiting for
        // its delay to elapse.
        writer.setRemoveOnCancelPolicy(true);
        schedule(0);
    }

    synchronized String storageProblem() { return storageProblem; }

    /**
     * The caller must hold the monitor. Before attach, after close starts, or while a task is
     * already queued, this does nothing, and changes just accumulate in memory.
     */
    private void schedule(long delayMillis) {
        ScheduledThreadPoolExecutor scheduledWriter = writer;
        if (scheduledWriter == null || closing || queued) return;
        queued = true;
        // 변경마다 작업을 만들지 않고 대기 중인 저장 작업 하나로 합친다.
        pendingTask = scheduledWriter.schedule(() -> {
            boolean failed = false;
            try {
                persist();
            } catch (RuntimeException failure) {
                failed = true;
                persistenceFailed(failure);
            } finally {
                synchronized (ModuleLog.this) {
                    // queued is cleared first because schedule returns early while it is set.
                    queued = false;
                    // A failure retries after 5 s. A successful write retries after 250 ms if the
                    // revision moved during the write. For example, if revision 7 is written while
                    // a change makes it 8, persistedRevision 7 differs from 8 and another save
                    // runs.
                    if (failed || persistedRevision != revision) {
                        schedule(failed ? 5_000 : 250);
                    }
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * This runs only on the writer thread. If store.read throws, loaded stays false and nothing is
     * written, so the next retry reads again before any write.
     */
    private void persist() {
        if (!loaded) {
            History history = store.read();
            synchronized (this) {
                restore(history);
                loaded = true;
            }
        }
        History snapshot;
        long snapshotRevision;
        // The snapshot and its revision are taken under one lock, so persistedRevision names
        // exactly the content that was written.
        synchronized (this) {
            snapshot = history();
            snapshotRevision = revision;
        }
        store.write(snapshot);
        synchronized (this) {
            persistedRevision = snapshotRevision;
            // storageProblem only calls changed() when the text actually differs, so a successful
            // write does not itself bump the revision and trigger another save.
            storageProblem("");
        }
    }

    /**
     * The message is set under the monitor, which bumps the revision and notifies listeners.
     * schedule does nothing here because queued is still set, and the caller's finally block
     * schedules the 5 s retry. The callback runs outside the monitor.
     */
    private void persistenceFailed(RuntimeException failure) {
        synchronized (this) {
            storageProblem("日志存储失败 · 新记录暂存内存，稍后重试");
        }
        Consumer<RuntimeException> report = persistenceFailure;
        if (report != null) report.accept(failure);
    }

    /**
     * The caller must hold the monitor.
     */
    private void storageProblem(String value) {
        if (!storageProblem.equals(value)) {
            storageProblem = value;
            changed();
        }
    }

    /**
     * Rows from all three maps are merged into one list by order, so the snapshot runs from least
     * to most recently touched. List.copyOf makes it unmodifiable.
     */
    synchronized History history() {
        List<Saved> rows = new ArrayList<>(events.size() + requests.size() + scriptOutputs.size());
        events.forEach((key, entry) -> rows.add(new Saved(entry.kind, key.subject, entry)));
        requests.values().forEach(entry -> rows.add(new Saved(Kind.REQUEST, "", entry)));
        scriptOutputs.values().forEach(entry -> rows.add(new Saved(Kind.OUTPUT, "", entry)));
        rows.sort(Comparator.comparingLong(row -> row.entry.order));
        return new History(recording, List.copyOf(rows));
    }

    /**
     * Stored rows are renumbered from -n up to -1, so they sort before every live entry, whose ids
     * start at revision + 1 ≥ 1. For example, three stored rows get -3, -2 and -1.
     */
    synchronized void restore(History history) {
        if (!recordingEdited) recording = history.recording;
        if (clearedBeforeLoad) {
            changed();
            return;
        }
        // Rows whose time is 0 or negative are kept whatever their age.
        long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
        // Live entries are set aside and the maps cleared, so loaded rows are inserted first. Live
        // rows are appended after them and are the last to be trimmed.
        LinkedHashMap<EventKey, Entry> newEvents = new LinkedHashMap<>(events);
        LinkedHashMap<Long, Entry> newRequests = new LinkedHashMap<>(requests);
        LinkedHashMap<Long, Entry> newScriptOutputs = new LinkedHashMap<>(scriptOutputs);
        events.clear();
        requests.clear();
        scriptOutputs.clear();
        long cursor = -history.rows.size();
        for (Saved saved : history.rows) {
            Entry row = saved.entry;
            if (row.time > 0 && row.time < cutoff) continue;
            // A request still pending when saved can never be completed, so its pending status is
            // replaced. complete ignores any entry whose status is not the pending one.
            String status = saved.kind == Kind.REQUEST && row.status.equals("处理中")
                    ? "已中断" : row.status;
            Entry entry = new Entry(cursor, cursor, row.time, row.level, saved.kind, row.source,
                    row.title, status, row.context, row.targetUrl, row.rule, row.details, row.count);
            switch (saved.kind) {
                // Errors get occurrence 0. Events with a subject get -1, so they fold like
                // foldedWarn and nativeEvent keys. Events without a subject get their unique
                // cursor and an empty fingerprint, so they never merge.
                case EVENT, ERROR -> events.put(new EventKey(
                        saved.kind == Kind.ERROR ? 0 : saved.subject.isEmpty() ? cursor : -1,
                        row.source, saved.subject, row.title,
                        saved.kind != Kind.ERROR && saved.subject.isEmpty() ? "" : fingerprint(row.details)), entry);
                case REQUEST -> requests.put(cursor, entry);
                case OUTPUT -> scriptOutputs.put(cursor, entry);
            }
            cursor++;
        }
        // A live event whose key matches a loaded one keeps its own id and position and adds the
        // loaded count. For example, a stored error with count 3 and the same live error with
        // count 1 become one entry with count 4.
        newEvents.forEach((key, entry) -> {
            Entry loaded = events.remove(key);
            if (loaded != null) entry = new Entry(entry.id, entry.order, entry.time, entry.level,
                    entry.kind, entry.source, entry.title, entry.status, entry.context,
                    entry.targetUrl, entry.rule, entry.details, loaded.count + entry.count);
            events.put(key, entry);
        });
        requests.putAll(newRequests);
        scriptOutputs.putAll(newScriptOutputs);
        // The stored rows sit first in each map, so any overflow from the merge drops them before
        // live entries.
        trim(events, LIMIT_EVENTS);
        trim(requests, LIMIT_REQUESTS);
        trimOutputs();
        changed();
    }

    /**
     * If nothing was attached, close only sets closing, so a later attach throws. The wait runs
     * outside the monitor because the final task needs the monitor to finish.
     */
    @Override
    public void close() {
        ScheduledThreadPoolExecutor scheduledWriter;
        synchronized (this) {
            scheduledWriter = writer;
            if (scheduledWriter == null) {
                closing = true;
                return;
            }
            if (!closing) {
                closing = true;
                if (pendingTask != null) {
                    pendingTask.cancel(false);
                    pendingTask = null;
                }
                // This keeps the final save submitted next from being discarded when shutdown is
                // called.
                scheduledWriter.setExecuteExistingDelayedTasksAfterShutdownPolicy(true);
                scheduledWriter.execute(() -> {
                    try {
                        persist();
                    } catch (RuntimeException failure) {
                        persistenceFailed(failure);
                    } finally {
                        // The store is closed even when the last save fails.
                        store.close();
                    }
                });
                scheduledWriter.shutdown();
            }
        }
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // Waiting repeats until the writer has finished, so close never returns before
                    // the store is closed. An interrupt is remembered and restored on exit. Later
                    // callers skip the block above but still wait here.
                    if (scheduledWriter.awaitTermination(1, TimeUnit.SECONDS)) break;
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Listeners are held in a HashSet: registering the same Runnable twice keeps one copy, and the
     * run order is unspecified.
     */
    synchronized void observe(Runnable listener) { listeners.add(listener); }

    synchronized void removeObserver(Runnable listener) { listeners.remove(listener); }

    synchronized boolean recording() { return recording; }

    /**
     * A call marks the flag as edited even when the value is unchanged, so a later restore keeps
     * it.
     */
    synchronized void recording(boolean value) {
        recordingEdited = true;
        if (recording == value) return;
        recording = value;
        changed();
    }

    synchronized void event(Source source, String title, String details) {
        event(source, title, "", details);
    }

    /**
     * occurrence is revision + 1, which is unique per call because every change bumps the
     * revision, so plain events never fold. The title is clipped the same way the Entry clips it,
     * so the key matches the stored title.
     */
    void event(Source source, String title, String status, String details) {
        synchronized (this) {
            addEvent(new EventKey(revision + 1, source, "", clip(title, 512), ""),
                    Level.INFO, Kind.EVENT, 1, status, "", "", details);
        }
    }

    void warn(Source source, String title, String status, String details) {
        synchronized (this) {
            addEvent(new EventKey(revision + 1, source, "", clip(title, 512), ""),
                    Level.WARN, Kind.EVENT, 1, status, "", "", details);
        }
    }

    /**
     * occurrence -1 with subject, or title when subject is empty, plus title and a fingerprint of
     * the details means identical warnings fold. The same warning sent three times gives one entry
     * with count 3, moved to the newest position.
     */
    synchronized void foldedWarn(Source source, String subject, String title, String status,
                                 String details) {
        String key = subject == null || subject.isEmpty() ? title : subject;
        addEvent(new EventKey(-1, source, clip(key, 1024), clip(title, 512),
                        fingerprint(details)), Level.WARN, Kind.EVENT, 1,
                status, "", "", details);
    }

    synchronized void foldedInfo(Source source, String subject, String title, String status,
                                 String details) {
        String key = subject == null || subject.isEmpty() ? title : subject;
        addEvent(new EventKey(-1, source, clip(key, 1024), clip(title, 512),
                        fingerprint(details)), Level.INFO, Kind.EVENT, 1,
                status, "", "", details);
    }

    /**
     * Errors use occurrence 0, the same key space as error(). Other levels use -1 under the fixed
     * subject "native", so repeats only raise the count.
     */
    synchronized void nativeEvent(Level level, String title, String status, String details) {
        Kind kind = level == Level.ERROR ? Kind.ERROR : Kind.EVENT;
        // 같은 내용의 원생 이벤트는 한 항목으로 접고 횟수만 늘린다.
        long occurrence = level == Level.ERROR ? 0 : -1;
        addEvent(new EventKey(occurrence, Source.NATIVE, "native", clip(title, 512),
                        fingerprint(details)), level, kind, 1, status, "", "", details);
    }

    /**
     * Debug events are dropped while recording is off.
     */
    void diagnostic(Source source, String title, String status, String details) {
        synchronized (this) {
            if (!recording) return;
            addEvent(new EventKey(revision + 1, source, "", clip(title, 512), ""),
                    Level.DEBUG, Kind.EVENT, 1, status, "", "", details);
        }
    }

    /**
     * Equal subject, title and details fold into one entry. count lets a caller add several
     * occurrences in one call.
     */
    synchronized void error(Source source, String subject, String title, String details, long count) {
        addEvent(new EventKey(0, source, clip(subject, 1024), clip(title, 512), fingerprint(details)),
                Level.ERROR, Kind.ERROR, count, "异常", "", "", details);
    }

    /**
     * Statuses of 400 and above are always logged as unfolded events, whatever the recording flag:
     * 500 and above as ERROR, so a 503 is an error while a 404 is a WARN with status "HTTP 404".
     * Lower statuses go straight into requests, and only while recording.
     */
    synchronized void networkResult(String title, int status, String details) {
        if (status >= 400) {
            addEvent(new EventKey(revision + 1, Source.SCRIPT, "", clip(title, 512), ""),
                    status >= 500 ? Level.ERROR : Level.WARN, Kind.EVENT, 1, "HTTP " + status,
                    "", "", details);
            return;
        }
        if (!recording) return;
        long id = revision + 1;
        requests.put(id, new Entry(id, id, System.currentTimeMillis(), Level.INFO, Kind.REQUEST,
                Source.SCRIPT, title, "HTTP " + status, "GM 请求", "", "", details, 1));
        trim(requests, LIMIT_REQUESTS);
        changed();
    }

    void scriptOutput(String script, String url, String message) {
        synchronized (this) {
        // Messages over 8192 characters keep their first 8179 characters plus the 13-character
        // marker, exactly 8192 in total.
        String clipped = message.length() > 8192
                ? message.substring(0, 8192 - "… [truncated]".length()) + "… [truncated]"
                : message;
        addScriptOutput(script, url, clipped, "输出", Level.INFO);
        }
    }

    void scriptOutputDropped(String script, String url, long dropped) {
        synchronized (this) {
        // A count of zero or less logs nothing.
        if (dropped <= 0) return;
        addScriptOutput(script, url, "日志过多，已省略 " + dropped + " 条输出。", "省略", Level.WARN);
        }
    }

    /**
     * The page URL is reduced by safeUrl and, when not empty, put on the first line of details.
     * The title is the sanitized script name.
     */
    private void addScriptOutput(String script, String url, String message, String status, Level level) {
        long id = revision + 1;
        String safePage = safeUrl(url);
        Entry entry = new Entry(id, id, System.currentTimeMillis(), level, Kind.OUTPUT,
                Source.SCRIPT, scriptName(script), status, "GM_log", safePage, "",
                (safePage.isEmpty() ? "" : "页面　" + safePage + "\n\n") + message, 1);
        scriptOutputs.put(id, entry);
        trimOutputs();
        changed();
    }

    /**
     * The character total is recomputed from scratch each time, then the oldest outputs are
     * dropped until both the count and character limits hold. At 300 entries, adding one removes
     * the oldest.
     */
    private void trimOutputs() {
        scriptOutputChars = 0;
        for (Entry entry : scriptOutputs.values()) scriptOutputChars += entry.title.length() + entry.details.length();
        while (scriptOutputs.size() > LIMIT_OUTPUTS || scriptOutputChars > LIMIT_OUTPUT_CHARS) {
            Entry removed = scriptOutputs.remove(scriptOutputs.keySet().iterator().next());
            scriptOutputChars -= removed.title.length() + removed.details.length();
        }
    }

    /**
     * ExecutionException and CompletionException wrappers are unwrapped until a link has no cause.
     * prefix, when present, becomes the first line of details.
     */
    void failure(Source source, String subject, String title, String prefix, Throwable thrown) {
        Throwable cause = thrown;
        while ((cause instanceof ExecutionException
                || cause instanceof CompletionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String detail = failureDetails(cause);
        error(source, subject, title, prefix.isEmpty() ? detail : prefix + "\n" + detail, 1);
    }

    /**
     * This unwraps like failure() but logs a folded warning with a fixed status, so repeated
     * identical failures only raise the count.
     */
    void warnFailure(Source source, String subject, String title, String prefix, Throwable thrown) {
        Throwable cause = thrown;
        while ((cause instanceof ExecutionException
                || cause instanceof CompletionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        String detail = failureDetails(cause);
        foldedWarn(source, subject, title, "降级", prefix.isEmpty() ? detail : prefix + "\n" + detail);
    }

    /**
     * At most four links of the cause chain are printed, and the identity set stops at a repeated
     * link, so a cycle cannot loop. For a chain A → B → C → D → E only A to D appear. Known
     * network, TLS, file and permission types get a readable reason.
     */
    static String failureDetails(Throwable thrown) {
        StringBuilder detail = new StringBuilder();
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Throwable current = thrown;
        String location = "";
        for (int depth = 0; current != null && depth < 4 && seen.add(current); depth++, current = current.getCause()) {
            if (depth > 0) detail.append(" → ");
            detail.append(current.getClass().getSimpleName());
            String cause = "";
            if (current instanceof ScriptNetwork.HttpStatusException status) cause = "HTTP " + status.status;
            else if (current instanceof UnknownHostException) cause = "域名解析失败";
            else if (current instanceof SocketTimeoutException) cause = "连接或传输超时";
            else if (current instanceof ConnectException) cause = "无法连接服务器";
            else if (current instanceof SSLException) cause = "TLS 连接或证书校验失败";
            else if (current instanceof FileNotFoundException) cause = "文件不存在或没有访问权限";
            else if (current instanceof SecurityException) cause = "系统拒绝访问权限";
            if (!cause.isEmpty()) detail.append("（").append(cause).append('）');
            // The location is the first stack frame in this module's package, taken from the first
            // link that has one.
            if (location.isEmpty()) {
                for (StackTraceElement frame : current.getStackTrace()) {
                    if (!frame.getClassName().startsWith("io.github.torvetia.")) continue;
                    location = frame.getClassName().substring("io.github.torvetia.".length())
                            + "." + frame.getMethodName() + ":" + frame.getLineNumber();
                    break;
                }
            }
        }
        if (!location.isEmpty()) detail.append("\n位置　").append(location);
        return detail.toString();
    }

    /**
     * The reduced URL is both subject and prefix, so failures against the same scheme, host, port
     * and path with equal details fold together.
     */
    void remoteFailure(Source source, String title, String url, Throwable thrown) {
        String safe = safeUrl(url);
        failure(source, safe, title, safe, thrown);
    }

    /**
     * Names over 120 characters are cut and given an ellipsis. Control characters and line or
     * paragraph separators become spaces, so the name stays on one line.
     */
    static String scriptName(String name) {
        String clipped = name.length() > 120 ? name.substring(0, 120) + "…" : name;
        return clipped.replaceAll("[\\p{Cntrl}\\p{Zl}\\p{Zp}]", " ");
    }

    /**
     * Two 32-bit rolling hashes are taken over the first 4096 characters and joined with the full
     * length. Texts that share those characters but differ in length still differ. Null or empty
     * gives an empty fingerprint.
     */
    private static String fingerprint(String value) {
        if (value == null || value.isEmpty()) return "";
        int limit = Math.min(value.length(), 4096);
        int first = 0x811C9DC5;
        int second = 0x01000193;
        for (int i = 0; i < limit; i++) {
            int c = value.charAt(i);
            first = (first ^ c) * 0x01000193;
            second = ((second << 5) + second) ^ c;
        }
        return Integer.toHexString(first) + ":" + Integer.toHexString(second) + ":" + value.length();
    }

    private void addEvent(EventKey key, Level level, Kind kind, long count, String status,
                          String url, String rule, String details) {
        // Removing first is needed because a LinkedHashMap put on an existing key keeps its old
        // position. The entry keeps its first id but takes a new order, time, status and details,
        // and adds count to the old count.
        Entry old = events.remove(key);
        long order = revision + 1;
        events.put(key, new Entry(old == null ? order : old.id, order, System.currentTimeMillis(),
                level, kind, key.source, key.title, status, "", url, rule, details,
                (old == null ? 0 : old.count) + count));
        trim(events, LIMIT_EVENTS);
        changed();
    }

    /**
     * Returns 0 when not recording. 0 never matches a stored id, because live ids are positive and
     * restored ones negative, so a later complete(0, ...) does nothing.
     */
    synchronized long begin(int tabId, String url, String pageUrl, String topUrl, String pageId) {
        if (!recording) return 0L;
        URI parsed = webAddress(url);
        String requestUrl = safeUrl(url, parsed);
        String frameUrl = safeUrl(pageUrl);
        String topPageUrl = safeUrl(topUrl);
        // The top page line is added only when it differs from the request, and the frame line
        // only when it differs from both.
        String address = "请求地址　" + requestUrl;
        if (!topPageUrl.isEmpty() && !topPageUrl.equals(requestUrl))
            address += "\n所在页面　" + topPageUrl;
        if (!frameUrl.isEmpty() && !frameUrl.equals(topPageUrl) && !frameUrl.equals(requestUrl))
            address += "\n发起页面　" + frameUrl;
        // The title falls back to a generic label when the URL is not an accepted web address.
        String title = parsed == null ? "网络请求" : parsed.getHost();
        long id = revision + 1;
        requests.put(id, new Entry(id, id, System.currentTimeMillis(), Level.DEBUG, Kind.REQUEST,
                Source.ADBLOCK, title, "处理中", pageId + " · 标签页 " + tabId,
                requestUrl, "", address, 1));
        trim(requests, LIMIT_REQUESTS);
        changed();
        return id;
    }

    void complete(long id, String status, String detail) {
        synchronized (this) {
            complete(id, status, "", detail, Level.INFO);
        }
    }

    /**
     * Only an entry still in the pending status set by begin is updated, so a second completion is
     * ignored. The entry keeps its id, moves to the newest position, and gets the detail appended
     * on a new line.
     */
    synchronized void complete(long id, String status, String rule, String detail, Level level) {
        Entry old = requests.get(id);
        if (old == null || !old.status.equals("处理中")) return;
        requests.remove(id);
        requests.put(id, new Entry(id, revision + 1, System.currentTimeMillis(), level,
                Kind.REQUEST, Source.ADBLOCK, old.title, status, old.context, old.targetUrl,
                rule == null ? "" : rule, old.details + (detail.isEmpty() ? "" : "\n" + detail), 1));
        changed();
    }

    /**
     * Removes from the front, which holds the oldest insertion.
     */
    private static void trim(Map<?, ?> map, int limit) {
        while (map.size() > limit) map.remove(map.keySet().iterator().next());
    }

    /**
     * The caller must hold the monitor. Every mutation ends here, so listeners and the saver see
     * each change.
     */
    private void changed() {
        revision++;
        schedule(250);
        for (Runnable listener : listeners) listener.run();
    }

    synchronized void clear() {
        // Set so that a restore still to come does not bring back the stored rows.
        clearedBeforeLoad = true;
        events.clear();
        requests.clear();
        scriptOutputs.clear();
        scriptOutputChars = 0;
        changed();
    }

    /**
     * Clearing an already empty table does not count as a change.
     */
    synchronized void clearRequests() {
        if (requests.isEmpty()) return;
        requests.clear();
        changed();
    }

    synchronized long revision() { return revision; }

    synchronized boolean isEmpty() {
        return events.isEmpty() && requests.isEmpty() && scriptOutputs.isEmpty();
    }

    synchronized boolean hasRequests() { return !requests.isEmpty(); }

    synchronized Counts counts() {
        return counts(null);
    }

    /**
     * Requests count toward errors and warnings by level. Script outputs count only in total and
     * outputs, even at WARN level.
     */
    synchronized Counts counts(Source filter) {
        int total = 0, errors = 0, warnings = 0, outputs = 0, requestRows = 0;
        for (Entry entry : events.values()) {
            if (filter != null && entry.source != filter) continue;
            total++;
            if (entry.level == Level.ERROR) errors++;
            else if (entry.level == Level.WARN) warnings++;
        }
        for (Entry entry : scriptOutputs.values()) {
            if (filter != null && entry.source != filter) continue;
            total++;
            outputs++;
        }
        for (Entry entry : requests.values()) {
            if (filter != null && entry.source != filter) continue;
            total++;
            requestRows++;
            if (entry.level == Level.ERROR) errors++;
            else if (entry.level == Level.WARN) warnings++;
        }
        return new Counts(total, errors, warnings, outputs, requestRows);
    }

    List<Entry> recent(Source filter) {
        synchronized (this) {
            return query(filter, null, null, "", 0, Integer.MAX_VALUE);
        }
    }

    /**
     * The needle is trimmed and lowercased with the ROOT locale, so matching ignores case. Results
     * are newest first. For example, with 10 matches, offset 4 and limit 3 return the 5th to 7th
     * rows. With no paging needed, the list itself is returned.
     */
    synchronized List<Entry> query(Source source, Level level, Kind kind, String text, int offset, int limit) {
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<Entry> rows = new ArrayList<>();
        if (kind == null || kind == Kind.EVENT || kind == Kind.ERROR) {
            for (Entry entry : events.values()) if (matches(entry, source, level, kind, needle)) rows.add(entry);
        }
        if (kind == null || kind == Kind.OUTPUT) {
            for (Entry entry : scriptOutputs.values()) if (matches(entry, source, level, kind, needle)) rows.add(entry);
        }
        if (kind == null || kind == Kind.REQUEST) {
            for (Entry entry : requests.values()) if (matches(entry, source, level, kind, needle)) rows.add(entry);
        }
        rows.sort(Comparator.comparingLong(Entry::order).reversed());
        if (offset <= 0 && rows.size() <= limit) return rows;
        if (offset >= rows.size()) return Collections.emptyList();
        return new ArrayList<>(rows.subList(offset, Math.min(rows.size(), offset + Math.max(0, limit))));
    }

    private static boolean matches(Entry entry, Source source, Level level, Kind kind, String needle) {
        if (source != null && entry.source != source) return false;
        if (level != null && entry.level != level) return false;
        if (kind != null && entry.kind != kind) return false;
        if (needle.isEmpty()) return true;
        return entry.title.toLowerCase(Locale.ROOT).contains(needle)
                || entry.status.toLowerCase(Locale.ROOT).contains(needle)
                || entry.context.toLowerCase(Locale.ROOT).contains(needle)
                || entry.targetUrl.toLowerCase(Locale.ROOT).contains(needle)
                || entry.rule.toLowerCase(Locale.ROOT).contains(needle)
                || entry.details.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe. It uses the
     * default time zone.
     */
    synchronized String exportLog(String diagnosticHeader) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);
        Counts c = counts();
        StringBuilder text = new StringBuilder();
        text.append("# torvetia Diagnostic Log\n");
        text.append("# Exported: ").append(format.format(new Date())).append('\n');
        if (diagnosticHeader != null && !diagnosticHeader.isEmpty()) {
            // The header is split on any line break, and blank lines are skipped.
            for (String line : diagnosticHeader.split("\\R")) {
                if (!line.isEmpty()) text.append("# ").append(line).append('\n');
            }
        }
        text.append("# Summary: total=").append(c.total)
                .append(" errors=").append(c.errors)
                .append(" warnings=").append(c.warnings)
                .append(" script_outputs=").append(c.outputs)
                .append(" requests=").append(c.requests)
                .append(" recording=").append(recording).append('\n');
        text.append("========================================================================\n");
        for (Entry entry : recent(null)) {
            text.append('[').append(format.format(new Date(entry.time))).append("] ");
            text.append('[').append(entry.level.name()).append("] ");
            text.append('[').append(entry.source.label).append("] ");
            text.append(entry.title);
            if (!entry.status.isEmpty()) text.append(" (").append(entry.status);
            // A status of "HTTP 404" with count 1 prints " (HTTP 404)". With count 2 it prints "
            // (HTTP 404 ×2)", and with no status " (×2)".
            if (entry.count > 1) text.append(entry.status.isEmpty() ? " (×" : " ×").append(entry.count).append(")");
            else if (!entry.status.isEmpty()) text.append(')');
            text.append('\n');
            if (!entry.context.isEmpty()) text.append("  context: ").append(entry.context).append('\n');
            if (!entry.targetUrl.isEmpty()) text.append("  url: ").append(entry.targetUrl).append('\n');
            if (!entry.rule.isEmpty()) text.append("  rule: ").append(entry.rule).append('\n');
            if (!entry.details.isEmpty()) {
                for (String line : entry.details.split("\\R")) {
                    text.append("  ").append(line).append('\n');
                }
            }
            text.append('\n');
        }
        return text.toString();
    }

    static String safeUrl(String value) {
        return safeUrl(value, webAddress(value));
    }

    /**
     * max must exceed the marker length. The cut moves back one character when it would split a
     * surrogate pair.
     */
    private static String clip(String value, int max) {
        if (value.length() <= max) return value;
        String marker = "… [truncated]";
        int end = max - marker.length();
        if (Character.isHighSurrogate(value.charAt(end - 1))) end--;
        return value.substring(0, end) + marker;
    }

    /**
     * Returns null for parse errors, schemes other than http, https, ws and wss, a missing host,
     * or a host over 255 characters.
     */
    private static URI webAddress(String value) {
        try {
            URI uri = new URI(value);
            if (("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme())
                    || "ws".equalsIgnoreCase(uri.getScheme())
                    || "wss".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getHost().length() <= 255) return uri;
        } catch (URISyntaxException ignored) {
        }
        return null;
    }

    /**
     * Only scheme, host, explicit port and raw path are kept. With port 8443, path /p/q, a query
     * and a fragment, the result keeps the scheme, host, :8443 and /p/q. An unaccepted non-empty
     * address becomes a fixed placeholder, and an empty one stays empty.
     */
    private static String safeUrl(String value, URI parsed) {
        if (parsed == null) return value.isEmpty() ? "" : "（地址已隐藏）";
        String path = parsed.getRawPath();
        if (path == null) path = "";
        if (path.length() > 1024) path = "/…";
        return parsed.getScheme() + "://" + parsed.getHost()
                + (parsed.getPort() >= 0 ? ":" + parsed.getPort() : "") + path;
    }
}
