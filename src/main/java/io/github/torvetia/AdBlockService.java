/*
 * Runs ad filtering for ordinary browser tabs. It reads the ad-block configuration from the store
 * and builds or refreshes a rules engine on a single background thread. When the engine is ready,
 * the main thread swaps it in and gives each tracked tab a session that connects on a small worker
 * pool. Most mutable state is touched only from main-thread handler posts, and `revision` acts as
 * a generation number that makes stale background work give up. The constructor starts a
 * once-a-second `tick` that polls the store, recovers from engine failures and reconnects tabs
 * until `close` stops everything.
 */
package io.github.torvetia;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds every piece of filtering state for the process; callers are expected to use it from the
 * main thread, since the lists, maps and flags here are not synchronized.
 */
final class AdBlockService {
    private final ModuleLog log;
    /**
     * Background results are posted back through this handler, so they run one at a time with the
     * rest of the main-thread code.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Start time, used by `reconnectDelayMs` to give faster retries during the first 15 seconds.
     */
    private final long startedAt = SystemClock.elapsedRealtime();
    /**
     * A single thread, so engine preparation, engine closing and maintenance run strictly in
     * submission order and never overlap.
     */
    private final ExecutorService preparation = Executors.newSingleThreadExecutor(
            ReloadWorkers.named("Adblock-rules"));
    /**
     * Session connections run here, two at a time, so a slow connect does not block rule
     * preparation.
     */
    private final ExecutorService connections = Executors.newFixedThreadPool(2,
            ReloadWorkers.named("Adblock-connect"));
    private final ScriptStore store;
    private final AdBlockLists lists;
    private final AdBlockCompiledCache compiledCache;
    /**
     * Tabs hold their contents weakly; `tick` drops entries whose contents were collected or
     * destroyed.
     */
    private final List<Tab> tabs = new ArrayList<>();
    /**
     * Every session ever started and not yet found terminated, so `close` can wait for all of them
     * to finish.
     */
    private final Set<AdBlockSession> sessions = new HashSet<>();
    private final AdBlockEngine.Factory factory;
    final AdBlockSelfTest selfTest;
    private final AdBlockCounts counts;
    /**
     * Observers are held weakly, so a status listener that is no longer referenced elsewhere is
     * dropped instead of being kept alive.
     */
    private final List<WeakReference<Runnable>> observers = new ArrayList<>();

    /**
     * True from `prepare` until the background result is posted back; while set, `reload` and
     * `updateSubscriptions` do not start another preparation.
     */
    private boolean preparing;
    private boolean closed;
    /**
     * Ensures the idle factory release in `tick` is queued only once per disabled period.
     */
    private boolean factoryIdleChecked;
    /**
     * Counts automatic restarts after engine failure; reset to zero whenever a preparation
     * succeeds.
     */
    private int autoRecoveryAttempts;
    /**
     * Elapsed-realtime moment for the next automatic reload; zero means no recovery is scheduled.
     */
    private long nextAutoRecoveryAt;
    private long lastMaintenanceAt;
    private long subscriptionVersion;
    /**
     * Incremented on every new configuration and on `close`; background tasks capture it and treat
     * any later change as cancellation.
     */
    private volatile long revision;
    private volatile JSONObject config;
    private volatile AdBlockEngine engine;
    private volatile String status = "广告过滤默认关闭";
    private volatile String progressLabel = "";
    /**
     * Configuration string and rules key of the serving engine; `prepare` compares them to pick
     * the cheaper paths.
     */
    private volatile String loadedConfigKey = "";
    private volatile String loadedRulesKey = "";
    /**
     * Last serialized configuration that `reload` accepted, used to detect real changes.
     */
    private String requested = "";
    private volatile Map<String, Long> updateDates = Collections.emptyMap();
    private volatile Map<String, Integer> sourceCounts = Collections.emptyMap();
    private final Map<String, String> sourceNotes = new HashMap<>();
    /**
     * URLs of the subscriptions being refreshed right now; replaced as a whole, never modified in
     * place.
     */
    private Set<String> updating = Collections.emptySet();
    /**
     * Store revision last seen by `tick`; starting at -1 forces one full comparison on the first
     * tick.
     */
    private long lastStoreAdBlockRevision = -1L;

    /**
     * Per-tab tracking entry that pairs weakly held contents with their session, counters, page
     * log and reconnect state.
     */
    private final class Tab {
        final int id;
        final WeakReference<Object> contents;
        final AdBlockCounts.Tab counts;
        final AdBlockPageLog pageLog = new AdBlockPageLog();
        AdBlockSession session;
        String lastFailure;
        long retryAfter;
        /**
         * Consecutive disconnects without a ready session; it drives the backoff in
         * `reconnectDelayMs` and is cleared once a session reports ready.
         */
        int disconnectStreak;

        Tab(Object contents, int id) {
            // Inner instance of the shared counts object, so per-tab counting feeds the same
            // cumulative statistics.
            this.counts = AdBlockService.this.counts.new Tab();
            this.contents = new WeakReference<>(contents);
            this.id = id;
        }
    }

    /**
     * Wires up storage, lists, cache and engine factory, then starts background preloading and the
     * polling loop.
     */
    AdBlockService(Context context, ScriptStore store, ModuleLog log) {
        this.log = log;
        counts = new AdBlockCounts(new AdBlockStatsStore(context), failure -> log.failure(
                ModuleLog.Source.ADBLOCK, "statistics", "累计拦截统计读写失败", "", failure));
        this.store = store;
        lists = new AdBlockLists(context);
        compiledCache = new AdBlockCompiledCache(context);
        factory = new AdBlockEngine.Factory(context);
        selfTest = new AdBlockSelfTest(context, factory);
        // Preloading and reading update dates happen on the preparation thread, so they finish
        // before any engine preparation queued later.
        preparation.execute(() -> {
            AdBlockEngine.preloadCoreResources();
            try {
                Map<String, Long> dates = lists.updateDates();
                // Results are applied on the main thread, and ignored if `close` already ran.
                main.post(() -> {
                    if (closed) {
                        return;
                    }
                    updateDates = dates;
                    subscriptionsChanged();
                });
            } catch (RuntimeException first) {
                log.failure(ModuleLog.Source.ADBLOCK, "cache", "读取订阅更新日期失败", "", first);
            }
        });
        // The first `tick` runs once the main looper gets to it, and each tick reschedules itself.
        main.post(this::tick);
    }

    boolean preparing() {
        return preparing;
    }

    /**
     * Falls back to a generic label when no progress label has been set yet.
     */
    String preparingLabel() {
        String label = progressLabel;
        return label.isEmpty() ? "正在更新规则" : label;
    }

    long subscriptionVersion() {
        return subscriptionVersion;
    }

    long configVersion() {
        return revision;
    }

    long updatedAt(String url) {
        return updateDates.getOrDefault(url, 0L);
    }

    boolean updating(String url) {
        return updating.contains(url);
    }

    String sourceNote(String url) {
        return sourceNotes.getOrDefault(url, "");
    }

    /**
     * Returns -1 when the engine has not reported a count for this URL, which tells "unknown"
     * apart from a real zero.
     */
    int sourceRuleCount(String url) {
        Integer value = sourceCounts.get(url);
        return value == null ? -1 : value;
    }

    /**
     * Sums per-source counts from the last completed preparation; it is 0 before any preparation
     * finishes.
     */
    long cachedRuleCount() {
        long total = 0L;
        for (Integer value : sourceCounts.values()) {
            total += value;
        }
        return total;
    }

    /**
     * Returns only the contents that are still reachable; collected entries are skipped but not
     * removed here.
     */
    List<Object> observedTabs() {
        List<Object> contents = new ArrayList<>();
        for (Tab tab : tabs) {
            Object item = tab.contents.get();
            if (item != null) {
                contents.add(item);
            }
        }
        return contents;
    }

    /**
     * Shuts down in an order that keeps background work from outliving its resources; calling it
     * again does nothing.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        selfTest.close();
        // Bumping the generation makes any running preparation throw `CancellationException` at
        // its next check.
        revision++;
        // Drops the pending tick and any queued main-thread result callbacks, so none of them run
        // after this point.
        main.removeCallbacksAndMessages(null);
        for (Tab tab : tabs) {
            stop(tab);
        }
        tabs.clear();
        observers.clear();
        // The sessions are copied before the set is cleared, so the cleanup thread owns its own
        // list.
        List<AdBlockSession> closing = new ArrayList<>(sessions);
        sessions.clear();
        // Statistics are closed only after every session has fully closed, so late counts are not
        // lost to a closed store.
        ReloadWorkers.thread(() -> {
            for (AdBlockSession session : closing) {
                session.awaitClosed();
            }
            counts.close();
        }, "Adblock-statistics-cleanup").start();
        // Interrupts running connection attempts and rejects new ones.
        connections.shutdownNow();
        AdBlockEngine current = engine;
        engine = null;
        // Queued behind any running preparation, so the engine, factory and lists close only after
        // that work stops touching them.
        preparation.execute(() -> {
            try {
                if (current != null) {
                    current.close();
                }
            } finally {
                try {
                    selfTest.awaitClosed();
                    factory.close();
                } finally {
                    lists.close();
                }
            }
        });
        // `shutdown` still lets the queued close task run, but accepts no new tasks.
        preparation.shutdown();
    }

    /**
     * Begins tracking a tab's contents, or reconnects it if it is already tracked. Incognito,
     * destroyed and reserved test-server pages are never tracked.
     */
    void observe(Object contents) {
        selfTest.observe(contents);
        if (contents == null) {
            return;
        }
        try {
            // The self-test is told about every contents, including ones skipped here.
            if (ChromeHost.destroyed(contents) || ChromeHost.incognito(contents)) {
                return;
            }
            Object frame = ChromeHost.mainFrame(contents);
            if (frame != null && ScriptTestServer.reserved(ChromeHost.frameUrl(frame))) {
                return;
            }
            // Matching is by identity, so the same contents never gets two tab entries.
            for (Tab tab : tabs) {
                if (tab.contents.get() == contents) {
                    connectIfReady(tab);
                    return;
                }
            }
            // The tab id comes from the host tab that owns this contents.
            Tab tab = new Tab(contents, ChromeHost.tabId(ScriptBrowser.findTab(contents)));
            tabs.add(tab);
            connectIfReady(tab);
        } catch (Exception ignored) {
            // Contents that cannot be inspected are not tracked.
        }
    }

    /**
     * Walks every open tab in the activity's tab model and observes its contents; any reflection
     * failure stops the walk quietly.
     */
    void observeActivity(Activity activity) {
        try {
            Object model = ChromeHost.model(activity);
            // The model is reached through reflection, so the count comes back boxed and is cast
            // to int.
            int count = (int) HostReflection.callMethod(model, "getCount");
            for (int index = 0; index < count; index++) {
                Object tab = HostReflection.callMethod(model, "getTabAt", index);
                if (ScriptBrowser.closed(tab)) {
                    continue;
                }
                observe(HostReflection.callMethod(tab, "getWebContents"));
            }
        } catch (Throwable ignored) {
        }
    }

    void observeStatus(Runnable observer) {
        observers.add(new WeakReference<>(observer));
    }

    void removeStatusObserver(Runnable observer) {
        // Also removes references whose observer has already been collected.
        observers.removeIf(reference -> reference.get() == null || reference.get() == observer);
    }

    private void subscriptionsChanged() {
        subscriptionVersion++;
        changed();
    }

    /**
     * Notifies status observers. Iterating over a copy lets an observer unregister itself during
     * the callback, and one observer's exception does not stop the others.
     */
    private void changed() {
        observers.removeIf(reference -> reference.get() == null);
        for (WeakReference<Runnable> observer : new ArrayList<>(observers)) {
            Runnable runnable = observer.get();
            if (runnable != null) {
                try {
                    runnable.run();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    JSONObject config() throws Exception {
        return store.adBlockConfig().toJson();
    }

    void save(String field, Object value) throws Exception {
        save(field, value, null);
    }

    /**
     * The expected baseline is passed to the store for its update check; afterwards `reload` picks
     * up the stored result.
     */
    void save(String field, Object value, String expectedBaseline) throws Exception {
        store.updateAdBlockField(field, value, expectedBaseline, () -> true);
        reload(false);
    }

    /**
     * Applies the stored configuration. A change bumps the generation; disabled filtering tears
     * down the engine; otherwise a preparation starts when needed.
     */
    void reload(boolean forceUpdate) {
        if (closed) {
            return;
        }
        try {
            JSONObject next = config();
            String serialized = next.toString();
            // Equal serialized text means nothing changed, so the generation stays the same and a
            // running preparation is not cancelled.
            boolean unchanged = serialized.equals(requested);
            if (!unchanged) {
                requested = serialized;
                config = next;
                revision++;
                sourceNotes.clear();
                // Per-source notes are cleared because they describe the previous configuration.
                subscriptionVersion++;
            }
            // When disabled, every session stops and the engine is closed on the preparation
            // thread. The factory is released only if no self-test is using it.
            if (!next.getBoolean("enabled")) {
                for (Tab tab : tabs) {
                    stop(tab);
                }
                AdBlockEngine current = engine;
                engine = null;
                loadedConfigKey = "";
                loadedRulesKey = "";
                if (current != null) {
                    preparation.execute(current::close);
                }
                preparation.execute(() -> {
                    if (!selfTest.busy()) {
                        factory.closeIfUnused();
                    }
                });
                status = "已关闭";
                changed();
                return;
            }
            // Prepares when the configuration changed, when an update is forced, or when no engine
            // exists yet; a preparation already in flight is left alone.
            if (!preparing() && (!unchanged || forceUpdate || engine == null)) {
                prepare(next, Collections.emptySet());
            }
        } catch (Exception error) {
            log.failure(ModuleLog.Source.ADBLOCK, "config", "广告配置加载失败", "", error);
            status = "广告配置读取失败：" + message(error);
            changed();
        }
    }

    /**
     * Refreshes one subscription, or all enabled ones when `singleUrl` is null. It is a no-op
     * while closed, while preparing, or before any configuration has loaded.
     */
    void updateSubscriptions(String singleUrl) {
        if (closed || preparing || config == null) {
            return;
        }
        JSONObject current = config;
        Set<String> targets;
        if (singleUrl != null) {
            targets = Collections.singleton(singleUrl);
        } else {
            targets = AdBlockLists.enabledSources(current);
            if (targets.isEmpty()) {
                return;
            }
        }
        prepare(current, targets);
    }

    /**
     * Called from the preparation thread. It skips stale generations and repeated labels, then
     * asks the main thread to notify observers if that preparation is still the current one.
     */
    private void updateProgress(long generation, String label) {
        if (closed || generation != revision || label == null || label.equals(progressLabel)) {
            return;
        }
        progressLabel = label;
        main.post(() -> {
            if (!closed && generation == revision && preparing) {
                changed();
            }
        });
    }

    /**
     * Runs one preparation pass in the background and posts a single result back to the main
     * thread. `due` lists the subscription URLs that must be refreshed; an empty set means compile
     * only.
     */
    private void prepare(JSONObject next, Set<String> due) {
        // Captured generation; every later `generation != revision` check means a newer
        // configuration or `close` has made this pass obsolete.
        long generation = revision;
        preparing = true;
        updating = due;
        progressLabel = engine == null ? "正在准备规则引擎…"
                : due.isEmpty() ? "正在编译规则…" : "正在检查更新…";
        status = engine == null ? "正在准备规则引擎…" :
                "正在更新规则，继续使用上一版规则";
        // Notes for the subscriptions being refreshed are cleared so stale failure text is not
        // shown during the update.
        due.forEach(sourceNotes::remove);
        subscriptionsChanged();
        AdBlockEngine current = engine;
        String nextConfigSnapshot = next.toString();
        String rulesSnapshot = rulesKey(next);
        // True when the serving engine is usable and was built from exactly this configuration
        // text.
        boolean exclusionChanged = current != null && !current.isUnavailable()
                && nextConfigSnapshot.equals(loadedConfigKey);
        // True when filtering stays on, no subscription is forced, and the subscriptions and
        // custom rules match the serving engine. Only the remaining settings differ, so
        // reconfiguring in place may be enough.
        boolean whitelistChanged = next.optBoolean("enabled") && due.isEmpty()
                && current != null && !current.isUnavailable()
                && rulesSnapshot.equals(loadedRulesKey);
        preparation.execute(() -> {
            // Fast path that reconfigures the serving engine without rebuilding it.
            if (whitelistChanged) {
                try {
                    current.configure(next);
                    if (generation != revision) {
                        throw new CancellationException();
                    }
                    main.post(() -> {
                        preparing = false;
                        progressLabel = "";
                        updating = Collections.emptySet();
                        if (closed) {
                            return;
                        }
                        // If the engine was replaced, became unavailable, or the generation moved
                        // while this task ran, a forced reload starts over.
                        if (generation != revision || engine != current || current.isUnavailable()) {
                            reload(true);
                            return;
                        }
                        loadedConfigKey = nextConfigSnapshot;
                        status = "站点设置已更新，刷新网页后生效";
                        subscriptionsChanged();
                        for (Tab tab : tabs) {
                            connectIfReady(tab);
                        }
                    });
                    return;
                } catch (Exception lazyCompilationRequired) {
                    // Fall through to a full preparation.
                }
            }
            // Holds a fresh engine that is created at most once per pass; `procurementLock` guards
            // it between planner calls and the cleanup in the catch block.
            AdBlockEngine[] procured = new AdBlockEngine[1];
            Object procurementLock = new Object();
            // Answers include and redirect lookups for list downloading, using the serving engine
            // when possible so a second engine is started only if needed.
            AdBlockLists.IncludePlanner planner = new AdBlockLists.IncludePlanner() {
                // Prefers the serving engine; a fresh engine is started only when it is unusable.
                private AdBlockEngine engine() throws Exception {
                    synchronized (procurementLock) {
                        if (procured[0] == null) {
                            updateProgress(generation, "正在启动规则引擎…");
                            procured[0] = factory.create();
                        }
                        return procured[0];
                    }
                }

                @Override
                public JSONArray urls(String sourceUrl, String text) throws Exception {
                    synchronized (procurementLock) {
                        // The serving engine is used only while no fresh engine exists. If it
                        // fails and has become unavailable, the fresh engine takes over; any other
                        // error propagates.
                        if (current != null && !current.isUnavailable() && procured[0] == null) {
                            try {
                                return current.urls(sourceUrl, text);
                            } catch (Exception previousCapacity) {
                                if (!current.isUnavailable()) {
                                    throw previousCapacity;
                                }
                            }
                        }
                        return engine().urls(sourceUrl, text);
                    }
                }

                @Override
                public void redirect(String location, String text) throws Exception {
                    synchronized (procurementLock) {
                        // Same rule as `urls`: the serving engine first, and a fresh engine only
                        // once the serving one becomes unavailable.
                        if (current != null && !current.isUnavailable() && procured[0] == null) {
                            try {
                                current.redirect(location, text);
                                return;
                            } catch (Exception previousCapacity) {
                                if (!current.isUnavailable()) {
                                    throw previousCapacity;
                                }
                            }
                        }
                        engine().redirect(location, text);
                    }
                }
            };
            AdBlockLists.Batch refreshed = null;
            Map<String, Long> newDates = null;
            try {
                // Downloads and assembles the lists, stopping when the generation moves, and
                // reports download progress as done/total.
                AdBlockLists.Batch prepared = lists.prepare(next, due, () -> generation == revision,
                        planner, true, (done, total) -> {
                            updateProgress(generation, "正在下载规则 (" + done + "/" + total + ")…");
                        });
                // Checked before `commit`, so a stale pass never writes its lists.
                if (generation != revision) {
                    throw new CancellationException();
                }
                lists.commit(prepared);
                refreshed = prepared;
                newDates = lists.updateDates();
                boolean enabled = next.optBoolean("enabled");
                // Same configuration as the serving engine and no changed list content, so the
                // serving engine is kept and any fresh engine made for lookups is closed.
                if (enabled && exclusionChanged && !refreshed.contentChanged
                        && current != null && !current.isUnavailable()) {
                    if (procured[0] != null) {
                        procured[0].close();
                        procured[0] = null;
                    }
                    Map<String, Long> datesSnapshot = newDates;
                    AdBlockLists.Batch batch = refreshed;
                    main.post(() -> {
                        preparing = false;
                        progressLabel = "";
                        updating = Collections.emptySet();
                        if (closed) {
                            return;
                        }
                        updateDates = datesSnapshot;
                        if (generation != revision || engine != current || current.isUnavailable()) {
                            reload(true);
                            return;
                        }
                        // Successful refreshes clear their notes, and each failed URL records its
                        // failure text.
                        for (String url : batch.refreshed) {
                            sourceNotes.remove(url);
                        }
                        batch.failures.forEach(sourceNotes::put);
                        autoRecoveryAttempts = 0;
                        nextAutoRecoveryAt = 0L;
                        status = batch.failures.isEmpty() ? "规则已是最新"
                                : "规则已是最新（" + batch.failures.size() + " 个订阅检查失败）";
                        subscriptionsChanged();
                        for (Tab tab : tabs) {
                            connectIfReady(tab);
                        }
                    });
                    return;
                }
                // Ensures a fresh engine exists even when the planner never needed one.
                synchronized (procurementLock) {
                    if (procured[0] == null) {
                        updateProgress(generation, "正在启动规则引擎…");
                        procured[0] = factory.create();
                    }
                }
                AdBlockEngine candidate = procured[0];
                // Compiles into the candidate. Progress with done <= total shows "compiling
                // n/total"; a done value above total switches to the index-optimizing label.
                candidate.prepare(next, refreshed.lists, (done, total) ->
                                updateProgress(generation, done <= total
                                        ? "正在编译规则 (" + done + "/" + total + ")…"
                                        : "正在优化规则索引…"),
                        compiledCache);
                if (generation != revision) {
                    throw new CancellationException();
                }
                Map<String, Integer> newCounts = new HashMap<>();
                // Per-source rule counts as the candidate reports them; a missing entry simply
                // leaves that source unknown.
                JSONObject reportedCounts = candidate.status.optJSONObject("sourceCounts");
                if (reportedCounts != null) {
                    for (Iterator<String> keys = reportedCounts.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        newCounts.put(key, reportedCounts.optInt(key, 0));
                    }
                }
                // When the configuration is disabled, the candidate ran only to refresh lists and
                // counts and is closed at once.
                if (!enabled) {
                    candidate.close();
                }
                AdBlockEngine finished = candidate;
                boolean finalEnabled = enabled;
                Map<String, Long> datesSnapshot = newDates;
                AdBlockLists.Batch batch = refreshed;
                // Applies the result on the main thread; the preparing flags are cleared first on
                // every branch.
                main.post(() -> {
                    preparing = false;
                    progressLabel = "";
                    updating = Collections.emptySet();
                    // After `close`, an enabled candidate is closed here because it will never be
                    // served.
                    if (closed) {
                        if (finalEnabled) {
                            finished.close();
                        }
                        return;
                    }
                    updateDates = datesSnapshot;
                    sourceCounts = newCounts;
                    // Stale result: the candidate is discarded on the preparation thread and the
                    // newest configuration is reloaded.
                    if (generation != revision) {
                        if (finalEnabled) {
                            preparation.execute(finished::close);
                        }
                        reload(true);
                        return;
                    }
                    for (String url : batch.refreshed) {
                        sourceNotes.remove(url);
                    }
                    batch.failures.forEach(sourceNotes::put);
                    if (!finalEnabled) {
                        subscriptionsChanged();
                        return;
                    }
                    // Swaps in the new engine. The previous one closes on the preparation thread,
                    // after tasks already queued there.
                    AdBlockEngine previous = engine;
                    engine = finished;
                    loadedConfigKey = nextConfigSnapshot;
                    loadedRulesKey = rulesSnapshot;
                    autoRecoveryAttempts = 0;
                    nextAutoRecoveryAt = 0L;
                    if (previous != null) {
                        preparation.execute(previous::close);
                    }
                    // Total rules are network plus cosmetic plus scriptlet counts; for example
                    // 1000 + 200 + 30 gives 1230.
                    long total = finished.status.optLong("networkRules")
                            + finished.status.optLong("cosmeticRules")
                            + finished.status.optLong("scriptletRules");
                    String detail = "规则总数　" + total
                            + "\n缓存命中　" + finished.lastCacheHits
                            + " / " + finished.lastCacheTotal
                            + "\n加载耗时　" + finished.lastPrepareMs + " ms";
                    if (batch.failures.isEmpty()) {
                        log.foldedInfo(ModuleLog.Source.ADBLOCK, "engine_ready", "广告规则已就绪",
                                "运行中", detail);
                    } else {
                        log.foldedWarn(ModuleLog.Source.ADBLOCK, "partial_sub_fail", "部分订阅更新失败",
                                "已降级", "失败订阅数　" + batch.failures.size() + "\n" + detail);
                    }
                    // Status says a page refresh is needed, since new rules take full effect only
                    // on reload.
                    status = batch.failures.isEmpty()
                            ? "规则已加载，刷新网页后完整生效"
                            : "已加载可用规则（" + batch.failures.size()
                            + " 个订阅更新失败），刷新网页后生效";
                    subscriptionsChanged();
                    for (Tab tab : tabs) {
                        connectIfReady(tab);
                    }
                });
            } catch (Exception failure) {
                AdBlockEngine discarded;
                synchronized (procurementLock) {
                    discarded = procured[0];
                }
                // A failed candidate never becomes the serving engine.
                if (discarded != null) {
                    discarded.close();
                }
                // Lets the factory decide how to handle its own state for this failure.
                factory.discardOnFailure(failure);
                String message = message(failure);
                Map<String, Long> datesSnapshot = newDates;
                AdBlockLists.Batch batch = refreshed;
                main.post(() -> {
                    preparing = false;
                    progressLabel = "";
                    updating = Collections.emptySet();
                    if (closed) {
                        return;
                    }
                    // Dates and notes are still applied when lists were committed before the
                    // failure happened.
                    if (datesSnapshot != null) {
                        updateDates = datesSnapshot;
                    }
                    if (batch != null) {
                        for (String url : batch.refreshed) {
                            sourceNotes.remove(url);
                        }
                        batch.failures.forEach(sourceNotes::put);
                    }
                    if (generation != revision) {
                        reload(true);
                        return;
                    }
                    // A single subscription failure is noted on that URL and logged as a remote
                    // failure; anything else is logged as an engine error.
                    if (failure instanceof AdBlockLists.UpdateFailure) {
                        AdBlockLists.UpdateFailure updateFailure =
                                (AdBlockLists.UpdateFailure) failure;
                        sourceNotes.put(updateFailure.url, "更新失败：" + message);
                        log.remoteFailure(ModuleLog.Source.ADBLOCK, "订阅更新失败",
                                updateFailure.url, updateFailure.getCause());
                    } else {
                        log.failure(ModuleLog.Source.ADBLOCK, "engine", "规则加载失败", "", failure);
                    }
                    // The message differs depending on whether an older engine keeps serving.
                    status = (engine == null ? "尚未启用过滤："
                            : "更新失败，保留上一版规则：") + message;
                    subscriptionsChanged();
                });
            }
        });
    }

    /**
     * Builds a key from the subscriptions JSON and custom rules; null config gives "". For
     * example, no subscriptions and custom rules "x" give "[]\nx".
     */
    static String rulesKey(JSONObject config) {
        if (config == null) return "";
        JSONArray subscriptions = config.optJSONArray("subscriptions");
        return (subscriptions == null ? "[]" : subscriptions.toString())
                + '\n' + config.optString("customRules", "");
    }

    static String message(Throwable error) {
        return CdpErrors.message(error);
    }

    /**
     * Reconnect backoff. In the first 15 seconds, the specific service-unavailable message retries
     * after 500 ms. Otherwise, streaks 0 and 1 wait 300 ms, 2 waits 1500 ms, and 3 or more wait
     * 5000 ms.
     */
    static long reconnectDelayMs(int disconnectStreak, long runningMs, String message) {
        if (runningMs < 15_000L && message != null
                && message.contains("Chrome 本地脚本预注册服务不可用")) {
            // Shortly after start-up this service may not be ready yet; retry soon.
            return 500L;
        }
        if (disconnectStreak <= 1) {
            return 300L;
        }
        if (disconnectStreak == 2) {
            return 1_500L;
        }
        return 5_000L;
    }

    /**
     * Closes the tab's session and clears its failure, retry time and streak, so the next
     * connection starts with no backoff.
     */
    private void stop(Tab tab) {
        if (tab.session != null) {
            tab.session.close();
            tab.session = null;
        }
        tab.lastFailure = null;
        tab.retryAfter = 0L;
        tab.disconnectStreak = 0;
    }

    /**
     * Starts a session only when filtering is enabled, a healthy engine exists, the tab has no
     * session and its retry time has passed.
     */
    private void connectIfReady(Tab tab) {
        if (closed || tab.session != null || config == null || !config.optBoolean("enabled")
                || engine == null || engine.failed
                || SystemClock.elapsedRealtime() < tab.retryAfter) {
            return;
        }
        try {
            Object contents = tab.contents.get();
            if (contents == null || ChromeHost.destroyed(contents)
                    || ChromeHost.incognito(contents)) {
                return;
            }
            Object frame = ChromeHost.mainFrame(contents);
            if (frame != null && ScriptTestServer.reserved(ChromeHost.frameUrl(frame))) {
                return;
            }
            // The session reads the engine and configuration through suppliers, so later swaps
            // reach it without reconnecting.
            AdBlockSession session = new AdBlockSession(tab.id, () -> engine, () -> config, log,
                    tab.counts, tab.pageLog, (rule, pageUrl, cancelled) -> saveElement(
                    rule, pageUrl, cancelled));
            // Registered before connecting, so `close` can wait on it even if the connect is still
            // running.
            sessions.add(session);
            tab.session = session;
            connections.execute(session::connect);
        } catch (Exception error) {
            // If setup throws, this tab waits 10 seconds before trying again.
            tab.retryAfter = SystemClock.elapsedRealtime() + 10_000L;
            tab.lastFailure = message(error);
        }
    }

    /**
     * Main-thread poll, run about once a second, that detects store changes, handles engine
     * failure and recovery, maintains tabs and notifies observers.
     */
    private void tick() {
        if (closed) {
            return;
        }
        try {
            // Only compare the full configuration when the store's revision has moved.
            long revision = store.adBlockRevision();
            if (requested == null || revision != lastStoreAdBlockRevision) {
                lastStoreAdBlockRevision = revision;
                if (!config().toString().equals(requested)) {
                    reload(false);
                }
            }
            // A failed engine is dropped and every session stops, so requests pass unfiltered
            // until recovery.
            if (engine != null && engine.failed) {
                log.error(ModuleLog.Source.ADBLOCK, "engine", "规则引擎已断开", "请求已放行", 1L);
                AdBlockEngine current = engine;
                engine = null;
                loadedConfigKey = "";
                loadedRulesKey = "";
                for (Tab tab : tabs) {
                    stop(tab);
                }
                preparation.execute(current::close);
                if (autoRecoveryAttempts < 3) {
                    // Backoff doubles with each attempt: 15 s, then 30 s, then 60 s; after three
                    // attempts only a manual retry restarts the engine.
                    long delay = 15_000L << Math.min(autoRecoveryAttempts, 2);
                    nextAutoRecoveryAt = SystemClock.elapsedRealtime() + delay;
                    status = "规则引擎异常，将在 " + (delay / 1000L) + " 秒后自动恢复";
                } else {
                    nextAutoRecoveryAt = 0L;
                    status = "规则引擎超时或断开，已放行请求；请点击重试";
                }
                subscriptionVersion++;
            }
            // Scheduled recovery runs only while enabled, idle and without an engine.
            if (!preparing && engine == null && config != null && config.optBoolean("enabled")
                    && nextAutoRecoveryAt > 0L
                    && SystemClock.elapsedRealtime() >= nextAutoRecoveryAt) {
                nextAutoRecoveryAt = 0L;
                autoRecoveryAttempts++;
                reload(false);
            }
            boolean enabled = config != null && config.optBoolean("enabled") && engine != null;
            // Release the factory only when no engine, update or self-test needs it,
            // and check only once after filtering has been disabled.
            if (enabled || preparing || selfTest.busy()) {
                factoryIdleChecked = false;
            } else if (config != null && !config.optBoolean("enabled") && !factoryIdleChecked) {
                factoryIdleChecked = true;
                preparation.execute(() -> {
                    if (!selfTest.busy() && engine == null) factory.closeIfUnused();
                });
            }
            // Forgets sessions that have fully terminated so the set does not keep growing.
            sessions.removeIf(AdBlockSession::terminated);
            // Iterates over a copy because gone tabs are removed inside the loop.
            for (Tab tab : new ArrayList<>(tabs)) {
                Object contents = tab.contents.get();
                if (contents == null || ChromeHost.destroyed(contents)) {
                    stop(tab);
                    // Navigating the page log to an empty page before the tab is dropped.
                    tab.pageLog.navigate("", "");
                    tabs.remove(tab);
                    continue;
                }
                Object frame = ChromeHost.mainFrame(contents);
                // While filtering is inactive, in incognito, or on reserved pages, the tab keeps
                // its entry but has no session.
                if (!enabled || ChromeHost.incognito(contents)
                        || frame != null && ScriptTestServer.reserved(ChromeHost.frameUrl(frame))) {
                    stop(tab);
                    continue;
                }
                // A closed session is released and its failure recorded. The disconnect is logged
                // only on the first failure of a streak.
                if (tab.session != null && tab.session.closed) {
                    String failure = tab.session.failure == null ? "请求连接已释放"
                            : tab.session.failure;
                    if (tab.lastFailure == null) {
                        log.foldedWarn(ModuleLog.Source.ADBLOCK, "tab_disconnect", "过滤连接中断",
                                "重连中", "标签页 " + tab.id + "：" + failure);
                    }
                    tab.lastFailure = failure;
                    tab.session = null;
                    tab.disconnectStreak++;
                    long now = SystemClock.elapsedRealtime();
                    long delay = reconnectDelayMs(tab.disconnectStreak,
                            now - startedAt, failure);
                    tab.retryAfter = now + delay;
                    // Short delays get their own retry; longer ones are handled by a later tick's
                    // `connectIfReady` once `retryAfter` passes.
                    if (delay < 1_000L) {
                        main.postDelayed(() -> {
                            if (!closed && tabs.contains(tab)) {
                                connectIfReady(tab);
                            }
                        }, delay);
                    }
                }
                if (tab.session != null) {
                    // A ready session ends the streak and logs recovery once.
                    if (tab.session.ready) {
                        tab.disconnectStreak = 0;
                        if (tab.lastFailure != null) {
                            tab.lastFailure = null;
                            log.diagnostic(ModuleLog.Source.ADBLOCK, "过滤连接已恢复", "",
                                    "标签页 " + tab.id);
                        }
                    }
                    tab.session.tick();
                }
                // Runs for every live tab, so a tab without a session is retried whenever the
                // conditions allow.
                connectIfReady(tab);
            }
            if (engine != null) {
                long now = SystemClock.elapsedRealtime();
                // Engine maintenance runs at most once a minute and never while preparing.
                if (now - lastMaintenanceAt >= 60_000L && !preparing()) {
                    lastMaintenanceAt = now;
                    AdBlockEngine current = engine;
                    preparation.execute(() -> current.maintenance(failure -> {
                        // Failures are logged only if this engine is still the serving one.
                        if (current == engine) {
                            log.failure(ModuleLog.Source.ADBLOCK, "engine", "规则引擎维护失败", "", failure);
                        }
                    }));
                }
            }
            // Observers are refreshed on every tick so counters and statuses stay current.
            if (!observers.isEmpty()) {
                changed();
            }
        } catch (Exception failure) {
            log.failure(ModuleLog.Source.ADBLOCK, "tick", "广告过滤后台巡检失败", "", failure);
        }
        // Rescheduled even after a failure, so one bad tick does not stop polling.
        main.postDelayed(this::tick, 1_000L);
    }

    /**
     * Looks up the session for this contents by identity; returns null for an untracked tab or one
     * without a session.
     */
    AdBlockSession session(Object contents) {
        for (Tab tab : tabs) {
            if (tab.contents.get() == contents) {
                return tab.session;
            }
        }
        return null;
    }

    /**
     * Rebuilds the disabled-site list without this domain, matched case-insensitively, and adds it
     * back when disabling. Repeated calls therefore never create duplicates.
     */
    void siteEnabled(String domain, boolean enabled) throws Exception {
        JSONArray disabled = new JSONArray();
        JSONArray array = config().getJSONArray("disabledSites");
        for (int index = 0; index < array.length(); index++) {
            if (!domain.equalsIgnoreCase(array.getString(index))) {
                disabled.put(array.getString(index));
            }
        }
        if (!enabled) {
            disabled.put(domain);
        }
        save("disabledSites", disabled);
    }

    /** Enables or disables a built-in preset subscription, adding it when missing. */
    void togglePresetSubscription(AdBlockPresets.Preset preset, boolean enabled) throws Exception {
        // The configuration text before the edit is passed as the baseline to the store.
        JSONObject config = config();
        String baseline = config.toString();
        JSONArray subscriptions = config.getJSONArray("subscriptions");
        JSONObject replacement = AdBlockPresets.toSubscriptionJson(preset, enabled);
        boolean found = false;
        for (int index = 0; index < subscriptions.length(); index++) {
            JSONObject candidate = subscriptions.getJSONObject(index);
            // Replaces the first subscription with the preset URL, or appends the preset when none
            // matches.
            if (preset.url().equals(candidate.getString("url"))) {
                subscriptions.put(index, replacement);
                found = true;
                break;
            }
        }
        if (!found) {
            subscriptions.put(replacement);
        }
        save("subscriptions", subscriptions, baseline);
    }

    /**
     * Adds (old null), edits, or removes (replacement null) a custom subscription. Presets cannot
     * be removed or added through this path.
     */
    void saveCustomSubscription(JSONObject old, JSONObject replacement) throws Exception {
        if (old != null && replacement == null && AdBlockPresets.isPreset(old.optString("url"))) {
            throw new IllegalArgumentException("内置预置订阅不允许删除");
        }
        if (old == null && replacement != null
                && AdBlockPresets.isPreset(replacement.optString("url"))) {
            throw new IllegalArgumentException("该链接已是内置预置订阅，请在上方预置分组中直接启用");
        }
        JSONObject config = config();
        String baseline = config.toString();
        JSONArray subscriptions = config.getJSONArray("subscriptions");
        // Adding needs no match; edits and removals must find the old URL.
        boolean changed = old == null;
        for (int index = 0; old != null && index < subscriptions.length(); index++) {
            JSONObject current = subscriptions.getJSONObject(index);
            if (current.getString("url").equals(old.getString("url"))) {
                // The stored entry must equal the one the caller opened, so concurrent edits are
                // rejected rather than overwritten.
                if (!current.toString().equals(old.toString())) {
                    throw new IllegalStateException("订阅已变化，请重新打开");
                }
                if (replacement == null) {
                    subscriptions.remove(index);
                } else {
                    subscriptions.put(index, replacement);
                }
                changed = true;
                break;
            }
        }
        // No entry with the old URL remains in the configuration.
        if (!changed) {
            throw new IllegalStateException("订阅已被删除");
        }
        if (old == null) {
            subscriptions.put(replacement);
        }
        save("subscriptions", subscriptions, baseline);
    }

    boolean enabled() {
        return config != null && config.optBoolean("enabled");
    }

    /**
     * Falls back to reading the store when nothing has loaded yet; a missing list means every site
     * is enabled.
     */
    boolean siteEnabled(String domain) throws Exception {
        JSONObject value = config == null ? config() : config;
        JSONArray disabled = value.optJSONArray("disabledSites");
        if (disabled == null) {
            return true;
        }
        for (int index = 0; index < disabled.length(); index++) {
            if (domain.equalsIgnoreCase(disabled.optString(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns a selector picked on a page into a saved custom rule. It hops to the main thread, asks
     * the engine to append the rule, then saves on the main thread again. The supplier and
     * cancellation are checked before each step.
     */
    private CompletableFuture<JSONObject> saveElement(String selector, String pageUrl,
                                                      BooleanSupplier creation) {
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        main.post(() -> {
            try {
                if (!creation.getAsBoolean() || future.isCancelled()) {
                    throw new CancellationException();
                }
                AdBlockEngine current = engine;
                if (current == null) {
                    throw new IllegalStateException("规则引擎尚未就绪");
                }
                JSONObject snapshot = config();
                // The rule is built from the custom rules in this snapshot.
                current.appendRule(snapshot.getString("customRules"), selector, pageUrl)
                        .whenComplete((result, failure) -> main.post(() -> {
                            try {
                                if (failure != null) {
                                    throw new IllegalStateException(message(failure));
                                }
                                if (!creation.getAsBoolean() || future.isCancelled()) {
                                    throw new CancellationException();
                                }
                                // Saved against the configuration snapshot the rule was built from.
                                store.updateAdBlockField("customRules",
                                        result.getString("customRules"), snapshot.toString(),
                                        () -> creation.getAsBoolean() && !future.isCancelled());
                                future.complete(new JSONObject()
                                        .put("saved", true)
                                        .put("rule", result.getString("rule")));
                                // Reload is posted rather than called inline, so the future
                                // completes before the new configuration is applied.
                                main.post(() -> reload(false));
                            } catch (Exception error) {
                                future.completeExceptionally(error);
                            }
                        }));
            } catch (Exception error) {
                future.completeExceptionally(error);
            }
        });
        return future;
    }

    /**
     * Counts tabs with a ready session as connected, and tabs without one but with a recorded
     * failure as reconnecting.
     */
    String summary() {
        int connected = 0;
        int reconnecting = 0;
        for (Tab tab : tabs) {
            if (tab.session != null && tab.session.ready) {
                connected++;
            } else if (tab.lastFailure != null) {
                reconnecting++;
            }
        }
        StringBuilder builder = new StringBuilder(status)
                .append("\n已连接 ").append(connected).append(" 个普通标签页");
        if (reconnecting != 0) {
            builder.append("，").append(reconnecting).append(" 个正在重连");
        }
        return builder.toString();
    }

    /**
     * Checks run in priority order: missing configuration, disabled, preparing, no healthy engine,
     * running.
     */
    String briefStatus() {
        if (config == null) {
            return "配置不可用";
        }
        if (!config.optBoolean("enabled")) {
            return "未启用";
        }
        if (preparing) {
            return preparingLabel();
        }
        if (engine == null || engine.failed) {
            return "过滤未就绪";
        }
        return "运行中";
    }

    /**
     * Global states take priority. Then a disabled domain, then the state of this tab's session,
     * and finally waiting for an untracked tab.
     */
    String tabStatus(Object tabOwner, String domain) {
        if (config == null || !config.optBoolean("enabled") || preparing
                || engine == null || engine.failed) {
            return briefStatus();
        }
        JSONArray disabled = config.optJSONArray("disabledSites");
        for (int index = 0; disabled != null && index < disabled.length(); index++) {
            if (domain.equalsIgnoreCase(disabled.optString(index))) {
                return "本站已暂停";
            }
        }
        for (Tab tab : tabs) {
            if (tabOwner != null && tab.contents.get() == tabOwner) {
                if (tab.session != null && tab.session.ready) {
                    return "正在过滤";
                }
                return tab.lastFailure == null ? "正在连接" : "正在重连";
            }
        }
        return "等待网页连接";
    }

    /**
     * Returns -1 when no healthy engine exists; otherwise the sum of the three rule kinds.
     */
    long ruleCount() {
        if (engine == null || engine.failed) {
            return -1L;
        }
        return engine.status.optLong("networkRules")
                + engine.status.optLong("cosmeticRules")
                + engine.status.optLong("scriptletRules");
    }

    /**
     * Returns -1 until the stored statistics have loaded.
     */
    long totalBlocked() {
        return counts.loaded() ? counts.total() : -1L;
    }

    /** Page log total for the tab's page, or "0" when the tab is unknown. */
    String tabBlocked(Object tabOwner, String pageUrl) {
        for (Tab tab : tabs) {
            if (tabOwner != null && tab.contents.get() == tabOwner) {
                return Long.toString(tab.pageLog.total(pageUrl));
            }
        }
        return "0";
    }

    /**
     * Returns null for an unknown tab id.
     */
    AdBlockPageLog pageLog(int tabId) {
        for (Tab tab : tabs) {
            if (tab.id == tabId) {
                return tab.pageLog;
            }
        }
        return null;
    }

    /** Hook state per tab for the page-log panel. */
    List<AdBlockHookStatus.Entry> hookStatus() {
        // A tab's own last failure is preferred over the session's failure text. Missing sessions
        // report zero counts.
        List<AdBlockHookStatus.Tab> tabStatuses = new ArrayList<>();
        for (Tab tab : tabs) {
            AdBlockSession session = tab.session;
            tabStatuses.add(new AdBlockHookStatus.Tab(tab.id, session != null && session.ready,
                    tab.lastFailure != null ? tab.lastFailure
                            : session == null ? null : session.failure,
                    session == null ? 0L : session.observedRequests,
                    session == null ? 0L : session.confirmedRequests,
                    session == null ? 0L : session.failOpenRequests,
                    session == null ? "尚未连接" : session.cosmeticStatus(),
                    session == null ? "尚未连接" : session.scriptletStatus(),
                    session != null && session.scriptletsFailed()));
        }
        AdBlockEngine current = engine;
        return AdBlockHookStatus.entries(config != null && config.optBoolean("enabled"), preparing,
                current != null && !current.failed, status, Math.max(0L, ruleCount()),
                current == null ? 0L : current.status.optLong("scriptletRules"), tabStatuses);
    }

    /**
     * Appends engine rule counts and per-tab hook status to the summary; tabs that are neither
     * ready nor failed are left out.
     */
    String details() {
        StringBuilder builder = new StringBuilder(summary());
        if (engine != null) {
            builder.append("\n网络规则：").append(engine.status.optInt("networkRules"))
                    .append("\n外观规则（含过程式）：").append(engine.status.optInt("cosmeticRules"))
                    .append("\nScriptlet 规则：").append(engine.status.optInt("scriptletRules"))
                    .append("\n规则诊断：").append(engine.status.optInt("diagnosticCount"))
                    .append(" 条");
        }
        for (Tab tab : tabs) {
            if (tab.session != null && tab.session.ready) {
                builder.append("\n标签页 ").append(tab.id).append("：")
                        .append(tab.session.cosmeticStatus()).append("；")
                        .append(tab.session.scriptletStatus());
            } else if (tab.lastFailure != null) {
                builder.append("\n标签页 ").append(tab.id).append(" 等待重连：").append(tab.lastFailure);
            }
        }
        return builder.toString();
    }
}
