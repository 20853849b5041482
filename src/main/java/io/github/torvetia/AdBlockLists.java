/*
 * Keeps downloaded ad-block subscription lists in one SQLite table and rebuilds them into a JSON
 * batch. prepare walks every configured subscription: it fetches roots through a hedged mirror
 * race, fetches include children directly, and expands !#include references recursively through
 * the supplied IncludePlanner, falling back to stored rows where allowed. The resulting Batch
 * carries the JSON lists plus the rows and the dirty and checked-only URL sets, and commit writes
 * them in one transaction. Downloads follow redirects by hand and cap each list at 16 MiB and the
 * whole batch at 64 MiB. A false supplier or a thread interrupt counts as cancellation.
 */
package io.github.torvetia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/// 广告订阅列表的持久化与受限下载缓存。
final class AdBlockLists extends SQLiteOpenHelper {
    /**
     * Upper bound on the combined UTF-8 size of all distinct rows in one batch: 64 << 20 =
     * 67,108,864 bytes, checked in prepare.
     */
    private static final int TOTAL_BYTES = 64 << 20;
    /**
     * Per-list ceiling of 16 << 20 = 16,777,216 bytes, enforced on download (declared length and
     * bytes read) and again when a stored body is read back.
     */
    private static final int LIST_BYTES = 16 << 20;
    /**
     * cached reads the stored body in 1,048,576-byte substr slices, so a 16 MiB body takes at most
     * 16 chunk queries.
     */
    private static final int CACHE_READ_CHUNK_BYTES = 1 << 20;

    /// 首选源未答复时，启动备用候选前的等待时间。
    static final long DEFAULT_MIRROR_HEDGE_DELAY_MS = 2_500L;

    /// 镜像竞速使用独立的可扩张后台池。
    private static final ExecutorService RACE_POOL = new ThreadPoolExecutor(
            0,
            12,
            30,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            runnable -> {
                // The pool has zero core threads, up to 12 threads and a SynchronousQueue, so each
                // submit either hands off to an idle thread or starts a new one. Once 12 are busy,
                // CallerRunsPolicy runs the attempt on the submitting thread, which blocks
                // raceDownload until that attempt ends. Idle threads exit after 30 seconds.
                Thread thread = ReloadWorkers.thread(runnable, "Adblock-mirror-race");
                // Daemon threads, so leftover race attempts do not keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.CallerRunsPolicy());

    /// 镜像竞速中单个候选的完成信号。
    private record RaceSlot<T>(int index, T value, Throwable error) {}

    /**
     * Callback used while expanding includes. redirect reports a hop from a requested child URL to
     * a new address, and urls returns the child URLs named in a body, given its final URL as base.
     * prepare makes every call while holding plannerLock; root downloads pass no planner.
     */
    interface IncludePlanner {
        void redirect(String requestUrl, String finalUrl) throws Exception;
        JSONArray urls(String text, String baseUrl) throws Exception;
    }

    /**
     * Result of one fetch. row is a full lists row keyed by the requested URL, and bodyChanged and
     * headersChanged compare it with the previous row. checkedOnly means only the checked time
     * moved, which happens on a 304 or on an identical 200; rows reused without any request have
     * all three flags false.
     */
    private record DownloadOutcome(ContentValues row, boolean bodyChanged, boolean headersChanged,
                                   boolean checkedOnly) {}

    /**
     * Reports completed and total download counts. prepare first calls it with 0 and the number of
     * subscriptions needing download, then once as each of them finishes. When two or more
     * download, the later calls come from pool threads.
     */
    interface ProgressListener {
        void onDownloadProgress(int completed, int total);
    }

    /**
     * One fetch of a candidate URL. The attempt may store a Runnable in cancellation that
     * raceDownload runs to abort it; download stores its in-flight Call's cancel there.
     */
    interface DownloadAttempt<T> {
        T run(String url, AtomicReference<Runnable> cancellation) throws Exception;
    }

    /**
     * Output of prepare and input to commit. lists is the JSON handed back: one object per enabled
     * subscription, then user-rules. rows holds every member row to keep. dirtyUrls must be
     * rewritten in full, while checkedOnlyUrls only get a new checked time.
     */
    static final class Batch {
        /**
         * Root URLs of enabled subscriptions whose root row came from a fetch made for that
         * subscription in this run.
         */
        final List<String> refreshed = new ArrayList<>();
        /**
         * Root URL to message, for subscriptions that failed but were tolerated.
         */
        final Map<String, String> failures = new LinkedHashMap<>();
        final JSONArray lists = new JSONArray();
        final List<ContentValues> rows = new ArrayList<>();
        final Set<String> dirtyUrls = new HashSet<>();
        final Set<String> checkedOnlyUrls = new HashSet<>();
        /**
         * True when any fetched body differed from its stored version.
         */
        boolean contentChanged;
        /**
         * Set true by prepare; when false, commit replaces the whole table.
         */
        boolean incremental;
    }

    /**
     * Wraps a subscription's error with its root URL. prepare rethrows it, except that a wrapped
     * CancellationException is rethrown bare.
     */
    static final class UpdateFailure extends IOException {
        final String url;

        UpdateFailure(String url, Exception error) {
            super(error.getMessage(), error);
            this.url = url;
        }
    }

    /**
     * Shared by all downloads; close cancels its calls and evicts its pooled connections.
     */
    private final OkHttpClient http;

    /**
     * Default client: DNS through SafeNetworkDns.PUBLIC_ONLY, no cookies, and automatic redirects
     * off because download follows them itself to check each hop. The 20-second call timeout
     * matches download's overall budget, and download also sets each call's timeout to the time
     * left.
     */
    AdBlockLists(Context context) {
        this(context, new OkHttpClient.Builder()
                .dns(SafeNetworkDns.PUBLIC_ONLY)
                .followRedirects(false)
                .followSslRedirects(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .callTimeout(20, TimeUnit.SECONDS)
                .build());
    }

    /**
     * Uses the default database file name.
     */
    AdBlockLists(Context context, OkHttpClient client) {
        this(context, client, "chrome-adblock-cache.db");
    }

    /**
     * Database version is 1, so onUpgrade runs only for a file with an older version, and then it
     * throws.
     */
    AdBlockLists(Context context, OkHttpClient client, String databaseName) {
        super(context, databaseName, null, 1);
        http = client;
    }

    @Override
    public synchronized void close() {
        // Cancels queued and running calls and drops pooled connections before the database
        // closes; synchronized like hasCached and cached.
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per list URL. final_url is where redirects ended, etag and modified are the
        // validators for conditional requests, and checked is the epoch-millis time of the last
        // successful check.
        db.execSQL("CREATE TABLE lists (" +
                "url TEXT PRIMARY KEY, final_url TEXT NOT NULL, body TEXT NOT NULL, " +
                "etag TEXT, modified TEXT, checked INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema; an older file is rejected instead of migrated.
        throw new IllegalStateException("Unsupported adblock cache");
    }

    /**
     * Existence test used to decide whether an enabled list must be downloaded; it loads no
     * columns.
     */
    private synchronized boolean hasCached(String url) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM lists WHERE url=? LIMIT 1", new String[]{url})) {
            return cursor.moveToFirst();
        }
    }

    /// 先校验缓存正文不超过单列表上限，再用 substr 分块读取，每次只物化一个块。
    private ContentValues cached(String url) throws Exception {
        // Returns null for an unknown URL; otherwise returns every column plus the decoded body.
        synchronized (this) {
            ContentValues values = new ContentValues();
            int bodyBytes;
            try (Cursor cursor = getReadableDatabase().query("lists",
                    new String[]{"url", "final_url", "etag", "modified", "checked",
                            "length(CAST(body AS BLOB)) AS bytes"},
                    "url=?", new String[]{url}, null, null, null)) {
                if (!cursor.moveToFirst()) {
                    return null;
                }

                for (String column : new String[]{"url", "final_url", "etag", "modified"}) {
                    String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
                    values.put(column, value);
                }
                values.put("checked", cursor.getLong(cursor.getColumnIndexOrThrow("checked")));
                bodyBytes = cursor.getInt(cursor.getColumnIndexOrThrow("bytes"));
            }

            // An empty body is rejected too; download never stores blank text.
            if (bodyBytes < 1 || bodyBytes > LIST_BYTES) {
                throw new IOException("订阅缓存大小无效");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream(bodyBytes);
            int copied = 0;
            // substr is 1-based. With bodyBytes = 2,500,000 the loop reads offsets 1, 1,048,577
            // and 2,097,153 with lengths 1,048,576, 1,048,576 and 402,848.
            while (copied < bodyBytes) {
                try (Cursor chunk = getReadableDatabase().rawQuery(
                        "SELECT substr(CAST(body AS BLOB), ?, ?) FROM lists WHERE url=?",
                        new String[]{String.valueOf(copied + 1),
                                String.valueOf(Math.min(CACHE_READ_CHUNK_BYTES, bodyBytes - copied)),
                                url})) {
                    if (!chunk.moveToFirst()) {
                        throw new IOException("订阅缓存不完整");
                    }
                    byte[] part = chunk.getBlob(0);
                    // An empty slice before bodyBytes is reached means the row shrank between
                    // queries; stopping here keeps the loop from spinning forever.
                    if (part == null || part.length == 0) {
                        throw new IOException("订阅缓存不完整");
                    }
                    body.write(part);
                    copied += part.length;
                }
            }
            // A fresh decoder reports errors, so malformed UTF-8 throws a CharacterCodingException
            // instead of being replaced.
            values.put("body", StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(body.toByteArray())).toString());
            return values;
        }
    }

    /**
     * Covers every stored row, include children as well as roots.
     */
    Map<String, Long> updateDates() {
        Map<String, Long> dates = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().query("lists",
                new String[]{"url", "checked"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                dates.put(cursor.getString(0), cursor.getLong(1));
            }
        }
        return dates;
    }

    /**
     * Enabled subscription URLs in config order, with duplicates dropped.
     */
    static Set<String> enabledSources(JSONObject config) {
        Set<String> result = new LinkedHashSet<>();
        JSONArray subscriptions = config.optJSONArray("subscriptions");
        for (int index = 0; index < subscriptions.length(); index++) {
            JSONObject subscription = subscriptions.optJSONObject(index);
            if (subscription.optBoolean("enabled")) {
                result.add(subscription.optString("url"));
            }
        }
        return result;
    }

    /**
     * A cheap substring test that decides whether the planner is asked for includes; a false
     * positive only costs one planner call.
     */
    static boolean mayContainInclude(String text) {
        return text != null && text.contains("!#include");
    }

    /// 候选顺序：属于预置镜像的已缓存最终地址、原始 URL、其余预置镜像。
    static List<String> candidateUrls(String url, String cachedFinalUrl) {
        if (url == null || url.isEmpty()) return Collections.emptyList();
        List<String> preset = AdBlockPresets.mirrors(url);
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        if (cachedFinalUrl != null && !cachedFinalUrl.isEmpty()
                && preset.contains(cachedFinalUrl)) {
            urls.add(cachedFinalUrl);
        }
        urls.add(url);
        urls.addAll(preset);
        return new ArrayList<>(urls);
    }

    /// 首选候选在 {@code hedgeDelayMs} 内没有结果时并发启动第二个候选，先成功者胜出并取消另一方；
    /// 两者都失败后按顺序尝试其余候选。
    static <T> T raceDownload(List<String> candidates, long hedgeDelayMs,
                              DownloadAttempt<T> download,
                              BooleanSupplier supplier) throws Exception {
        if (candidates == null || candidates.isEmpty()) {
            throw new IllegalArgumentException("No download candidates");
        }
        // With one candidate there is nothing to race, so the download runs on the caller's
        // thread.
        if (candidates.size() == 1) {
            return download.run(candidates.get(0), new AtomicReference<>());
        }
        // Capacity 2 holds one completion per racer, so neither put nor offer ever waits or drops
        // a slot.
        final LinkedBlockingQueue<RaceSlot<T>> completions = new LinkedBlockingQueue<>(2);
        final AtomicReference<Runnable> cancellationA = new AtomicReference<>();
        // Candidate 0 starts at once; its value or error is queued as slot 0.
        final Future<?> firstTask = RACE_POOL.submit(() -> {
            try {
                completions.put(new RaceSlot<>(0, download.run(candidates.get(0), cancellationA), null));
            } catch (Throwable error) {
                completions.offer(new RaceSlot<>(0, null, error));
            }
        });
        final AtomicReference<Runnable> cancellationB = new AtomicReference<>();
        Future<?> secondTask = null;
        Throwable firstFailure = null;
        Throwable secondFailure = null;
        try {
            if (hedgeDelayMs > 0) {
                // Example: with a 2,500 ms delay, an answer from candidate 0 at 800 ms settles the
                // race before candidate 1 is ever started.
                RaceSlot<T> fast = completions.poll(hedgeDelayMs, TimeUnit.MILLISECONDS);
                if (fast != null) {
                    if (fast.error() == null) {
                        return fast.value();
                    }
                    // A failure that is itself a cancellation, or one seen after the supplier
                    // turned false, aborts the race instead of trying mirrors.
                    if (!supplier.getAsBoolean() || fast.error() instanceof CancellationException) {
                        throw new CancellationException();
                    }
                    // Candidate 0 failed early, so the rest are tried one at a time from index 1,
                    // without hedging.
                    return fallbackSequentially(candidates, 1, fast.error(), download, supplier);
                }
            }
            // No answer within the delay, or no delay given: candidate 1 now runs alongside
            // candidate 0.
            secondTask = RACE_POOL.submit(() -> {
                try {
                    completions.put(new RaceSlot<>(1, download.run(candidates.get(1), cancellationB), null));
                } catch (Throwable error) {
                    completions.offer(new RaceSlot<>(1, null, error));
                }
            });
            // Takes at most both completions. The first success cancels the other racer's future
            // and its in-flight call.
            for (int collected = 0; collected < 2; collected++) {
                RaceSlot<T> finished = completions.take();
                if (finished.error() == null) {
                    cancelAttempt(finished.index() == 0 ? secondTask : firstTask,
                            finished.index() == 0 ? cancellationB : cancellationA);
                    return finished.value();
                }
                if (finished.index() == 0) {
                    firstFailure = finished.error();
                } else {
                    secondFailure = finished.error();
                }
                if (!supplier.getAsBoolean() || finished.error() instanceof CancellationException) {
                    cancelAttempt(firstTask, cancellationA);
                    cancelAttempt(secondTask, cancellationB);
                    throw new CancellationException();
                }
            }
            // After two failures firstFailure is always set, so candidate 0's error is the one
            // reported if every later candidate fails as well.
            Throwable firstCandidateFailure = firstFailure != null ? firstFailure : secondFailure;
            // Candidates from index 2 on are tried in sequence.
            return fallbackSequentially(candidates, 2, firstCandidateFailure, download, supplier);
        } catch (InterruptedException error) {
            cancelAttempt(firstTask, cancellationA);
            if (secondTask != null) {
                cancelAttempt(secondTask, cancellationB);
            }
            Thread.currentThread().interrupt();
            throw error;
        }
    }

    /**
     * Interrupts the racer's thread through its future and runs the abort callback it registered;
     * getAndSet(null) makes each callback run at most once.
     */
    private static void cancelAttempt(Future<?> task, AtomicReference<Runnable> cancellation) {
        if (task != null) {
            task.cancel(true);
        }
        Runnable cancel = cancellation.getAndSet(null);
        if (cancel != null) {
            try {
                cancel.run();
            } catch (RuntimeException ignored) {
                // 取消回调失败不影响竞速结果。
            }
        }
    }

    /**
     * Returns the first success among candidates from next onward and discards the failures of
     * these later attempts. If all fail, firstFailure is rethrown as is when it is an Exception or
     * Error, and wrapped in an IOException otherwise.
     */
    private static <T> T fallbackSequentially(List<String> candidates, int next,
                                              Throwable firstFailure,
                                              DownloadAttempt<T> download,
                                              BooleanSupplier supplier) throws Exception {
        while (next < candidates.size()) {
            // Checked before each attempt, so stopping ends the chain between mirrors.
            if (!supplier.getAsBoolean()) {
                throw new CancellationException();
            }
            try {
                return download.run(candidates.get(next), new AtomicReference<>());
            } catch (CancellationException cancelled) {
                // Cancellation ends the chain at once instead of moving to the next mirror.
                throw cancelled;
            } catch (Exception error) {
                next++;
            }
        }
        Throwable error = firstFailure;
        if (error instanceof Exception) {
            throw (Exception) error;
        }
        if (error instanceof Error) {
            throw (Error) error;
        }
        throw new IOException(error);
    }

    Batch prepare(JSONObject config, Set<String> refreshSet, BooleanSupplier supplier,
                  IncludePlanner planner) throws Exception {
        // Strict mode: any subscription failure aborts the batch, and no progress is reported.
        return prepare(config, refreshSet, supplier, planner, false, null);
    }

    Batch prepare(JSONObject config, Set<String> refreshSet, BooleanSupplier supplier,
                  IncludePlanner planner, boolean degradable) throws Exception {
        // degradable becomes toleratePartialFailures; no progress is reported.
        return prepare(config, refreshSet, supplier, planner, degradable, null);
    }

    Batch prepare(JSONObject config, Set<String> refreshSet, BooleanSupplier current,
                  IncludePlanner planner, boolean toleratePartialFailures,
                  ProgressListener progress) throws Exception {
        Batch result = new Batch();
        // Always incremental, so commit updates rows in place and deletes only the rows that no
        // subscription kept.
        result.incremental = true;
        JSONArray subscriptions = config.getJSONArray("subscriptions");
        List<JSONObject> sources = new ArrayList<>();
        for (int index = 0; index < subscriptions.length(); index++) {
            sources.add(subscriptions.getJSONObject(index));
        }
        /// 强制刷新的订阅优先，其次是已启用的订阅。
        sources.sort(Comparator.comparingInt(source -> {
            // Keys are 0, 1 and 2. List.sort is stable, so equal keys keep their config order, and
            // the lists output restores config order anyway.
            if (refreshSet.contains(source.optString("url"))) {
                return 0;
            }
            return source.optBoolean("enabled") ? 1 : 2;
        }));
        // Maps a URL to the future of its running or successful fetch. Failed fetches are removed,
        // so a later caller can retry.
        ConcurrentHashMap<String, CompletableFuture<DownloadOutcome>> activeFetches = new ConcurrentHashMap<>();
        // Every outcome fetched in this run, keyed by requested URL, so later visits reuse it
        // instead of the stored row.
        ConcurrentHashMap<String, DownloadOutcome> downloadedByUrl = new ConcurrentHashMap<>();
        /// 只串行化对装配器的调用；下载仍然并行。
        Object plannerLock = new Object();

        /// 需要下载的订阅：强制刷新，或已启用但尚无缓存。
        boolean[] needsDownload = new boolean[sources.size()];
        // Example: with refreshSet {A}, A disabled, B enabled but not stored, and C enabled and
        // stored, downloadCount is 2 (A and B).
        int downloadCount = 0;
        for (int index = 0; index < sources.size(); index++) {
            JSONObject source = sources.get(index);
            String url = source.getString("url");
            boolean enabled = source.getBoolean("enabled");
            if (refreshSet.contains(url) || enabled && !hasCached(url)) {
                needsDownload[index] = true;
                downloadCount++;
            }
        }
        // Pools exist only when two or more subscriptions download; otherwise everything, children
        // included, runs on the calling thread. At most 6 root workers run.
        ExecutorService topLevel = downloadCount > 1 ? Executors.newFixedThreadPool(
                Math.min(6, downloadCount), runnable -> {
                    Thread thread = ReloadWorkers.thread(runnable, "Adblock-dl-root");
                    thread.setDaemon(true);
                    return thread;
                })
                : null;
        // A separate child pool, so root tasks blocked on child prefetches do not hold the threads
        // those prefetches need.
        ExecutorService childPool = downloadCount > 1
                ? Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = ReloadWorkers.thread(runnable, "Adblock-dl-child");
            thread.setDaemon(true);
            return thread;
        })
                : null;
        AtomicInteger completedDownloads = new AtomicInteger();
        if (progress != null && downloadCount > 0) {
            progress.onDownloadProgress(0, downloadCount);
        }
        // Effectively final copy for use inside Resolver.
        int totalDownloads = downloadCount;
        // A local class, so its methods share this call's maps, pools, planner lock and flags.
        class Resolver {
            /// 同一 URL 的并发下载只进行一次，其余调用者等待同一结果。
            DownloadOutcome fetch(String url, boolean refresh, int depth) throws Exception {
                // Without refresh, a result from this run or the stored row is enough; only
                // missing lists are downloaded.
                if (!refresh) {
                    DownloadOutcome completed = downloadedByUrl.get(url);
                    if (completed != null) {
                        return completed;
                    }
                    ContentValues existing = cached(url);
                    if (existing != null) {
                        return new DownloadOutcome(existing, false, false, false);
                    }
                }
                CompletableFuture<DownloadOutcome> gate = new CompletableFuture<>();
                // putIfAbsent picks one owner per URL. Other callers block on the owner's future
                // and rethrow its cause.
                CompletableFuture<DownloadOutcome> existing = activeFetches.putIfAbsent(url, gate);
                if (existing != null) {
                    try {
                        return existing.get();
                    } catch (ExecutionException error) {
                        if (error.getCause() instanceof Exception) {
                            throw (Exception) error.getCause();
                        }
                        if (error.getCause() instanceof Error) {
                            throw (Error) error.getCause();
                        }
                        throw new RuntimeException(error.getCause());
                    }
                }

                try {
                    ContentValues stored;
                    // The owner re-reads the freshest row to use as the base for conditional
                    // headers and change detection.
                    DownloadOutcome completed = downloadedByUrl.get(url);
                    if (completed != null) {
                        stored = completed.row();
                    } else {
                        stored = cached(url);
                    }
                    // Roots go through the mirror race; include children are fetched directly and
                    // report their redirects to the planner.
                    DownloadOutcome outcome = depth == 0
                            ? downloadWithMirrors(url, stored, current)
                            : download(url, stored, current, planner, plannerLock, null);
                    downloadedByUrl.put(url, outcome);
                    gate.complete(outcome);
                    return outcome;
                } catch (Throwable error) {
                    // Removing only this gate lets a later call retry the URL, while callers
                    // already waiting on it still receive this error.
                    activeFetches.remove(url, gate);
                    gate.completeExceptionally(error);
                    if (error instanceof Exception) {
                        throw (Exception) error;
                    }
                    if (error instanceof Error) {
                        throw (Error) error;
                    }
                    throw new RuntimeException(error);
                }
            }

            /// 递归展开订阅及其 include 子列表，最多 8 层、64 个文件。
            void visit(String url, boolean enabled, boolean refresh, int depth, SubResult out,
                       Set<String> active) throws Exception {
                if (!current.getAsBoolean()) {
                    throw new CancellationException();
                }
                // Depths 0 through 8 pass; a child at depth 9 fails the whole subscription.
                if (depth > 8) {
                    throw new IOException("订阅子列表层级超过 8 层");
                }
                // active holds the URLs and final URLs on the current include path, so a repeat
                // there is a cycle. A URL already in members from another branch is only a
                // duplicate and is skipped.
                if (active.contains(url)) {
                    throw new IOException("订阅子列表循环引用");
                }
                if (out.members.containsKey(url)) {
                    return;
                }
                // Counts files already added for this subscription, root included, so the 65th
                // distinct file fails.
                if (out.members.size() >= 64) {
                    throw new IOException("单个订阅的文件数超过 64");
                }
                DownloadOutcome outcome;
                if (enabled || refresh) {
                    // Computed before fetch, because fetch fills downloadedByUrl. It is true when
                    // this visit forces a download or the list had no row at all, and only then is
                    // the URL recorded as refreshed and marked dirty or checked-only.
                    boolean mayAdvance = refresh || (!downloadedByUrl.containsKey(url)
                            && !hasCached(url));
                    outcome = fetch(url, refresh, depth);
                    if (mayAdvance) {
                        out.refreshedUrls.add(url);
                        if (outcome.bodyChanged()) {
                            out.bodyChanged = true;
                        }
                        if (outcome.checkedOnly()) {
                            out.checkedOnly.add(url);
                        } else {
                            out.dirty.add(url);
                        }
                    }
                } else {
                    // Disabled and not refreshed: what already exists is used without network
                    // access, and a list with no row is left out silently.
                    ContentValues stored;
                    DownloadOutcome completed = downloadedByUrl.get(url);
                    if (completed != null) {
                        stored = completed.row();
                    } else {
                        stored = cached(url);
                    }
                    if (stored == null) {
                        return;
                    }
                    outcome = new DownloadOutcome(stored, false, false, false);
                }
                ContentValues row = outcome.row();
                String finalUrl = row.getAsString("final_url");
                // Children report their requested-to-final mapping to the planner under the lock;
                // roots do not.
                if (depth > 0) {
                    synchronized (plannerLock) {
                        planner.redirect(url, finalUrl);
                    }
                }
                // A redirect that lands on an address already on the include path is also a cycle.
                if (active.contains(finalUrl)) {
                    throw new IOException("订阅子列表循环引用");
                }
                out.members.put(url, row);
                String text = row.getAsString("body");
                if (!mayContainInclude(text)) {
                    return;
                }

                // Both addresses join the path before children are expanded and leave it
                // afterwards, so sibling branches may still share files.
                active.add(url);
                active.add(finalUrl);
                JSONArray urls;
                // The final URL is passed as base, so children are taken relative to where the
                // body actually came from.
                synchronized (plannerLock) {
                    urls = planner.urls(text, finalUrl);
                }
                /// 多个子列表需要下载时先并行预取，再按原顺序展开。
                Map<String, Throwable> childErrors = childPool == null
                        || urls.length() <= 1 || (!enabled && !refresh) ? null
                        : new ConcurrentHashMap<>();
                List<Future<?>> children = new ArrayList<>();
                for (int index = 0; index < urls.length(); index++) {
                    String child = urls.getString(index);
                    if (childErrors != null) {
                        children.add(childPool.submit(() -> {
                            try {
                                // On success the gate stays in activeFetches, so the ordered
                                // visit's fetch, even with refresh, gets this result without a
                                // second download.
                                fetch(child, refresh, depth + 1);
                            } catch (Throwable error) {
                                childErrors.put(child, error);
                            }
                        }));
                    }
                }
                // Waits for every prefetch before expanding, so errors surface in include order,
                // not completion order.
                for (Future<?> child : children) {
                    try {
                        child.get();
                    } catch (ExecutionException ignored) {
                        // 预取错误已记录在 childErrors 中，按顺序展开时抛出。
                    }
                }
                for (int index = 0; index < urls.length(); index++) {
                    String child = urls.getString(index);
                    Throwable preloaded = childErrors == null ? null : childErrors.get(child);
                    if (preloaded != null) {
                        if (preloaded instanceof Exception) {
                            throw (Exception) preloaded;
                        }
                        if (preloaded instanceof Error) {
                            throw (Error) preloaded;
                        }
                        throw new RuntimeException(preloaded);
                    }
                    // Each child inherits the root's enabled and refresh flags.
                    visit(child, enabled, refresh, depth + 1, out, active);
                }
                active.remove(url);
                active.remove(finalUrl);
            }

            /**
             * Expands one top-level source into a SubResult and stores errors on it instead of
             * throwing. The second argument becomes visit's refresh flag, and the third only
             * controls the progress tick. trustedSub needs the source marked trusted or accepted
             * by AdBlockPresets.isBuiltinTrusted, plus an https root.
             */
            SubResult runSubscription(JSONObject source, boolean trustedResources, boolean refresh) {
                String rootUrl = source.optString("url");
                boolean enabled = source.optBoolean("enabled");
                boolean trustedSub = (source.optBoolean("trusted")
                        || AdBlockPresets.isBuiltinTrusted(rootUrl))
                        && rootUrl.toLowerCase(Locale.ROOT).startsWith("https://");
                SubResult result = new SubResult(AdBlockLists.this, rootUrl, enabled, trustedSub);
                try {
                    visit(rootUrl, enabled, trustedResources, 0, result, new HashSet<>());
                } catch (CancellationException error) {
                    // Cancellation is always fatal, even in tolerant mode.
                    result.fatalFailure = new UpdateFailure(rootUrl, error);
                } catch (Exception error) {
                    if (!toleratePartialFailures) {
                        result.fatalFailure = new UpdateFailure(rootUrl, error);
                    } else {
                        /// 下载失败时记录消息，已启用的订阅退回到缓存内容。
                        result.failureMessage = AdBlockService.message(error);
                        // Partial state from the failed attempt is discarded, so nothing
                        // half-expanded reaches the batch.
                        result.members.clear();
                        result.refreshedUrls.clear();
                        result.dirty.clear();
                        result.checkedOnly.clear();
                        result.bodyChanged = false;
                        if (enabled) {
                            try {
                                // Retries offline. With enabled and refresh both false, visit uses
                                // only this run's results or stored rows; if that also fails, the
                                // subscription contributes no files.
                                visit(rootUrl, false, false, 0, result, new HashSet<>());
                            } catch (CancellationException cancelled) {
                                result.fatalFailure = new UpdateFailure(rootUrl, cancelled);
                            } catch (Exception cachedFailure) {
                                result.members.clear();
                            }
                        }
                    }
                } finally {
                    // Counts each downloading subscription once, whether it succeeded or failed.
                    if (refresh && progress != null) {
                        progress.onDownloadProgress(completedDownloads.incrementAndGet(), totalDownloads);
                    }
                }
                return result;
            }
        }
        Resolver resolver = new Resolver();
        // Pre-filled with nulls, so each result lands at its sorted index regardless of finish
        // order.
        List<SubResult> results = new ArrayList<>(Collections.nCopies(sources.size(), null));
        try {
            if (topLevel != null) {
                List<Future<SubResult>> futures = new ArrayList<>(sources.size());
                for (int index = 0; index < sources.size(); index++) {
                    JSONObject source = sources.get(index);
                    boolean trusted = refreshSet.contains(source.getString("url"));
                    if (needsDownload[index]) {
                        // Downloading sources run on the root pool while the caller handles the
                        // cache-only ones in the meantime.
                        futures.add(topLevel.submit(() -> resolver.runSubscription(source, trusted, true)));
                    } else {
                        futures.add(null);
                    }
                }
                for (int index = 0; index < sources.size(); index++) {
                    if (!needsDownload[index]) {
                        JSONObject source = sources.get(index);
                        results.set(index, resolver.runSubscription(
                                source, refreshSet.contains(source.getString("url")), false));
                    }
                }
                for (int index = 0; index < sources.size(); index++) {
                    Future<SubResult> future = futures.get(index);
                    if (future != null) {
                        // Waits in sorted order; runSubscription records its own exceptions on the
                        // result.
                        results.set(index, future.get());
                    }
                }
            } else {
                for (int index = 0; index < sources.size(); index++) {
                    JSONObject source = sources.get(index);
                    results.set(index, resolver.runSubscription(
                            source, refreshSet.contains(source.getString("url")),
                            needsDownload[index]));
                }
            }
        } finally {
            if (topLevel != null) {
                // shutdownNow interrupts any leftover work, for example after future.get throws.
                topLevel.shutdownNow();
            }
            if (childPool != null) {
                childPool.shutdownNow();
            }
        }

        // Rows keyed by URL across all subscriptions, so a file shared by several subscriptions is
        // stored and counted once.
        Map<String, ContentValues> rows = new LinkedHashMap<>();
        Map<String, JSONObject> outputs = new HashMap<>();
        int totalBytes = 0;
        for (SubResult outcome : results) {
            // Any fatal failure aborts the whole batch, and nothing is returned.
            if (outcome.fatalFailure != null) {
                Throwable cause = outcome.fatalFailure.getCause();
                if (cause instanceof CancellationException) {
                    throw (CancellationException) cause;
                }
                throw outcome.fatalFailure;
            }
            if (outcome.failureMessage != null) {
                result.failures.put(outcome.url, outcome.failureMessage);
            }
            if (outcome.bodyChanged) {
                result.contentChanged = true;
            }
            result.dirtyUrls.addAll(outcome.dirty);
            result.checkedOnlyUrls.addAll(outcome.checkedOnly);
            for (ContentValues row : outcome.members.values()) {
                // When a shared file reappears, its previous size is subtracted before the new one
                // is added, so a 3 MiB file in two subscriptions counts 3 MiB, not 6.
                ContentValues previous = rows.put(row.getAsString("url"), row);
                if (previous != null) {
                    totalBytes -= previous.getAsString("body").getBytes(StandardCharsets.UTF_8).length;
                }
                totalBytes += row.getAsString("body").getBytes(StandardCharsets.UTF_8).length;
                // Limits: 512 distinct files and 64 MiB of UTF-8 body in total.
                if (rows.size() > 512 || totalBytes > TOTAL_BYTES) {
                    throw new IllegalArgumentException("广告订阅缓存超过容量限制");
                }
            }
            // Only enabled subscriptions whose root row exists produce output; disabled ones still
            // keep their stored rows.
            if (outcome.enabled && outcome.members.containsKey(outcome.url)) {
                ContentValues row = outcome.members.get(outcome.url);
                if (outcome.refreshedUrls.contains(outcome.url)) {
                    result.refreshed.add(outcome.url);
                }
                String finalUrl = row.getAsString("final_url");
                // The flag also requires the final URL to be https, so a root served from a
                // non-https address loses it.
                boolean trustedSource = outcome.trustedSub && finalUrl != null
                        && finalUrl.toLowerCase(Locale.ROOT).startsWith("https://");
                // Every member except the root, in expansion order.
                JSONArray documents = new JSONArray();
                for (Map.Entry<String, ContentValues> member : outcome.members.entrySet()) {
                    if (member.getKey().equals(outcome.url)) {
                        continue;
                    }
                    ContentValues memberRow = member.getValue();
                    documents.put(new JSONObject()
                            .put("url", memberRow.getAsString("url"))
                            .put("finalURL", memberRow.getAsString("final_url"))
                            .put("text", memberRow.getAsString("body")));
                }
                outputs.put(outcome.url, new JSONObject()
                        .put("id", outcome.url)
                        .put("finalURL", finalUrl)
                        .put("trusted", trustedSource)
                        .put("text", row.getAsString("body"))
                        .put("documents", documents));
            }
        }
        // A URL that is dirty in one subscription outranks checked-only in another, so commit
        // rewrites it in full.
        result.checkedOnlyUrls.removeAll(result.dirtyUrls);

        /// 输出保持配置中订阅的原始顺序。
        for (int index = 0; index < subscriptions.length(); index++) {
            JSONObject listObject = outputs.get(subscriptions.getJSONObject(index).getString("url"));
            if (listObject != null) {
                result.lists.put(listObject);
            }
        }
        result.rows.addAll(rows.values());
        // user-rules always comes last and is always marked trusted; config must contain
        // customRules.
        result.lists.put(new JSONObject()
                .put("id", "user-rules")
                .put("trusted", true)
                .put("text", config.getString("customRules")));
        return result;
    }

    /**
     * Applies a Batch in one transaction. In incremental mode, stored rows missing from batch.rows
     * are deleted and dirty URLs are rewritten. Checked-only URLs get only a new checked time,
     * with the full row inserted if it was missing. Rows in neither set stay as stored.
     */
    void commit(Batch batch) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            if (!batch.incremental) {
                // Non-incremental: the table is replaced in full.
                database.delete("lists", null, null);
                for (ContentValues row : batch.rows) {
                    database.insertOrThrow("lists", null, row);
                }
            } else {
                Set<String> retained = new HashSet<>();
                for (ContentValues row : batch.rows) {
                    retained.add(row.getAsString("url"));
                }
                List<String> removed = new ArrayList<>();
                // URLs are collected first and deleted afterwards, so the cursor is not read while
                // rows are deleted.
                try (Cursor cursor = database.query("lists", new String[]{"url"},
                        null, null, null, null, null)) {
                    while (cursor.moveToNext()) {
                        String cachedUrl = cursor.getString(0);
                        if (!retained.contains(cachedUrl)) {
                            removed.add(cachedUrl);
                        }
                    }
                }
                for (String url : removed) {
                    database.delete("lists", "url=?", new String[]{url});
                }
                for (ContentValues row : batch.rows) {
                    String url = row.getAsString("url");
                    if (batch.checkedOnlyUrls.contains(url)) {
                        /// 内容未变时只更新检查时间。
                        ContentValues touched = new ContentValues();
                        touched.put("checked", row.getAsLong("checked"));
                        // An update count of 0 means the row is gone, so the full row is inserted
                        // instead.
                        if (database.update("lists", touched, "url=?", new String[]{url}) == 0) {
                            database.insertWithOnConflict("lists", null, row,
                                    SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    } else if (batch.dirtyUrls.contains(url)) {
                        // CONFLICT_REPLACE overwrites any row with the same primary-key url.
                        database.insertWithOnConflict("lists", null, row,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Downloads a root through raceDownload over candidateUrls, hedging after 2,500 ms. The stored
     * row's validators apply to whichever candidate equals the stored final_url.
     */
    private DownloadOutcome downloadWithMirrors(String url, ContentValues current,
                                                BooleanSupplier supplier) throws Exception {
        List<String> candidates = candidateUrls(url,
                current == null ? null : current.getAsString("final_url"));
        DownloadOutcome fetched = raceDownload(candidates, DEFAULT_MIRROR_HEDGE_DELAY_MS,
                (candidateUrl, cancellation) -> download(candidateUrl, current, supplier,
                        null, null, cancellation),
                supplier);
        /// 缓存和成员 map 仍以原始 URL 作键。
        ContentValues cached = new ContentValues(fetched.row());
        // Example: if mirror M won, download keyed the row by M. It is re-keyed to the configured
        // url, while final_url stays M and so leads the candidate order next run.
        if (!url.equals(cached.getAsString("url"))) {
            cached.put("url", url);
        }
        return new DownloadOutcome(cached, fetched.bodyChanged(),
                fetched.headersChanged(), fetched.checkedOnly());
    }

    /// 手动跟随至多 5 次重定向且不允许从 HTTPS 降级；缓存校验头适用时发送条件请求。
    /// 所有重定向共享 20 秒的总时限。
    private DownloadOutcome download(String url, ContentValues current, BooleanSupplier supplier,
                                     IncludePlanner planner, Object plannerLock,
                                     AtomicReference<Runnable> cancellation) throws Exception {
        // Each loop pass handles one hop: the first request plus at most five followed redirects.
        HttpUrl requested = HttpUrl.get(url);
        long budgetEnd = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        for (int redirects = 0; redirects <= 5; redirects++) {
            // Checked on every hop, so a redirect cannot bring in credentials either.
            if (requested.username().length() != 0 || requested.password().length() != 0) {
                throw new IllegalArgumentException("订阅网址不能包含账号密码");
            }
            if (!supplier.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            Request.Builder builder = new Request.Builder()
                    .url(requested)
                    .header("Accept", "text/plain");
            // Validators belong to the stored final URL, so they are sent only when requesting it.
            // Example: with url U stored as redirecting to F, U is requested plainly and only the
            // hop to F is conditional.
            boolean conditional = current != null && requested.toString()
                    .equals(current.getAsString("final_url"))
                    && (current.getAsString("etag") != null
                    || current.getAsString("modified") != null);
            if (conditional) {
                String etag = current.getAsString("etag");
                String modified = current.getAsString("modified");
                if (etag != null) {
                    builder.header("If-None-Match", etag);
                }
                if (modified != null) {
                    builder.header("If-Modified-Since", modified);
                }
            }
            long remaining = budgetEnd - System.nanoTime();
            if (remaining <= 0) {
                throw new IOException("订阅下载超时");
            }
            Call call = http.newCall(builder.build());
            // The call may use only the budget left; for example, if two hops took 7 s, the third
            // request gets at most 13 s.
            call.timeout().timeout(remaining, TimeUnit.NANOSECONDS);
            final Call activeCall = call;
            if (cancellation != null) {
                // Publishes the current call so raceDownload can abort it; it is replaced on each
                // hop.
                cancellation.set(activeCall::cancel);
            }
            // Rechecked after registering, so a stop that came before the callback was set still
            // takes effect.
            if (!supplier.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                activeCall.cancel();
                throw new CancellationException();
            }
            try (Response response = activeCall.execute()) {
                // A 304 counts only for a conditional request. The stored row is reused with a new
                // checked time and flagged checked-only.
                if (response.code() == 304 && conditional) {
                    ContentValues row = new ContentValues(current);
                    row.put("checked", System.currentTimeMillis());
                    return new DownloadOutcome(row, false, false, true);
                }
                if (response.code() >= 300 && response.code() <= 399) {
                    String location = response.header("Location");
                    // A relative Location resolves against the current URL. resolve returns null
                    // for a malformed one, which is rejected below.
                    HttpUrl next = location == null ? null : requested.resolve(location);
                    // HTTPS-to-HTTP hops are refused; HTTP-to-HTTPS is allowed.
                    if (redirects == 5 || next == null
                            || (requested.isHttps() && !next.isHttps())) {
                        throw new IOException("订阅重定向无效");
                    }
                    // Every hop is reported against the original url.
                    if (planner != null) {
                        if (plannerLock != null) {
                            synchronized (plannerLock) {
                                planner.redirect(url, next.toString());
                            }
                        } else {
                            planner.redirect(url, next.toString());
                        }
                    }
                    requested = next;
                    continue;
                }
                ResponseBody body = response.body();
                if (response.code() != 200 || body == null) {
                    throw new IOException("订阅 HTTP " + response.code());
                }
                // A missing Content-Type reads as empty and passes; only HTML types are refused.
                String type = response.header("Content-Type", "").toLowerCase(Locale.ROOT);
                // contentLength is -1 when unknown, which passes here; the limit is then enforced
                // while reading.
                if (body.contentLength() > LIST_BYTES
                        || type.contains("text/html") || type.contains("application/xhtml")) {
                    throw new IOException("订阅不是规则文本或超过 16 MiB");
                }
                ByteArrayOutputStream captured = new ByteArrayOutputStream();
                try (InputStream stream = body.byteStream()) {
                    byte[] buffer = new byte[16 * 1024];
                    int size;
                    while ((size = stream.read(buffer)) != -1) {
                        if (!supplier.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                            activeCall.cancel();
                            throw new CancellationException();
                        }
                        // Enforced while reading, so bodies with an unknown or understated length
                        // are also capped.
                        if (captured.size() + size > LIST_BYTES) {
                            throw new IOException("单个订阅超过 16 MiB");
                        }
                        captured.write(buffer, 0, size);
                    }
                }
                String text = StandardCharsets.UTF_8.newDecoder()
                        .decode(ByteBuffer.wrap(captured.toByteArray())).toString();
                // A leading byte-order mark is dropped.
                if (text.startsWith("\uFEFF")) {
                    text = text.substring(1);
                }
                // After trimming, text that is blank or starts with '<' is treated as a web page.
                if (text.trim().isEmpty() || text.trim().startsWith("<")) {
                    throw new IOException("订阅返回了空文本或网页");
                }
                String finalUrl = requested.toString();
                String etag = response.header("ETag");
                String modified = response.header("Last-Modified");
                // checkedOnly is true only when body, final URL, ETag and Last-Modified all match
                // the stored row; commit then just updates checked.
                boolean bodyChanged = current == null || !text.equals(current.getAsString("body"));
                boolean headersChanged = current == null
                        || !Objects.equals(current.getAsString("final_url"), finalUrl)
                        || !Objects.equals(current.getAsString("etag"), etag)
                        || !Objects.equals(current.getAsString("modified"), modified);
                boolean checkedOnly = !bodyChanged && !headersChanged;
                ContentValues row = new ContentValues();
                // Keyed by the url argument, not by finalUrl.
                row.put("url", url);
                row.put("final_url", finalUrl);
                row.put("body", text);
                row.put("etag", etag);
                row.put("modified", modified);
                row.put("checked", System.currentTimeMillis());
                return new DownloadOutcome(row, bodyChanged, headersChanged, checkedOnly);
            } catch (Exception requestError) {
                /// 停止或中断导致的失败统一报告为取消。
                if (supplier.getAsBoolean() && !Thread.currentThread().isInterrupted()) {
                    throw requestError;
                }
                throw new CancellationException();
            }
        }
        throw new IOException("订阅重定向过多");
    }
}
