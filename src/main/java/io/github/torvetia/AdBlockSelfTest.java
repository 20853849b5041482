/*
 * Runs an end-to-end self-test of the ad-block pipeline and keeps a per-case result table for
 * display and reporting. start() resets the table, makes a new Run current, queues prepare() on
 * the single worker thread and starts a 300 ms poll() loop on the main thread. prepare() runs the
 * offline subscription and engine steps against a local test server and a throwaway SQLite file,
 * then, if a web group is selected, opens the test page in com.android.chrome. observe(Object)
 * attaches a session to that tab, and poll() drives it until webResults() turns the page report
 * into results. finish() marks unresolved cases, and cleanup runs on the worker before the final
 * summary is posted back to the main thread.
 */
package io.github.torvetia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * At most one Run is current; posted callbacks compare against it so that work from a stopped run
 * cannot touch the table, and busy() blocks a new start until the run and its cleanup are both
 * done.
 */
final class AdBlockSelfTest {
    /**
     * label is display text and queryKey is sent to the test page. ALL is a selector that expands
     * to the three concrete groups, and it is also the group of the cases that belong to no single
     * group.
     */
    enum Group {
        ALL("全部用例", "all"),
        OFFLINE("订阅、回滚与规则引擎", "offline"),
        WEB_FILTER("网页拦截、改写与隐藏", "web_filter"),
        SCRIPTLET_OOPIF("Scriptlet 与短命框架压测", "scriptlet_oopif");

        final String label;
        final String queryKey;

        Group(String label, String queryKey) {
            this.label = label;
            this.queryKey = queryKey;
        }
    }

    /**
     * Insertion order of CASES is the listing order used by reset(), finish() and the reports
     * whenever no case has failed.
     */
    static final Map<String, String> CASES;
    static final Map<String, Group> CASE_GROUP;
    /**
     * Cases whose pass or fail comes from the page report when WEB_FILTER is selected;
     * "connection" and "records" are decided separately, in poll() and at the end of webResults().
     */
    private static final List<String> WEB_FILTER_IDS = List.of("web_frame_network",
            "web_frame_cosmetic", "web_allow", "web_block", "web_rewrite", "web_redirect",
            "web_redirect_sdk", "web_redirect_documents", "web_redirect_media", "web_redirect_range",
            "web_cosmetic");
    /**
     * Page-reported cases read by webResults() when SCRIPTLET_OOPIF is selected.
     */
    private static final List<String> WEB_SCRIPTLET_IDS = List.of("web_scriptlet_early",
            "web_scriptlet_rules", "web_scriptlet_frames", "web_oopif_churn");

    static {
        Map<String, String> definitions;
        Map<String, Group> groups;
        definitions = new LinkedHashMap<>();
        groups = new LinkedHashMap<>();
        // Each row is id, display label and group; both maps are filled in the same pass, so they
        // hold the same key set.
        for (Object[] row : new Object[][]{
                {"native_bridge", "原生 DevTools 桥接与继承", Group.SCRIPTLET_OOPIF},
                {"includes", "订阅条件分支与子列表加载", Group.OFFLINE},
                {"origins", "子列表规则来源与行号", Group.OFFLINE},
                {"update", "父列表 304 与子列表更新", Group.OFFLINE},
                {"rollback", "更新失败保留规则与缓存", Group.OFFLINE},
                {"paths", "循环、越界、重定向与深度限制", Group.OFFLINE},
                {"offline", "关闭数据库后的离线恢复", Group.OFFLINE},
                {"core", "规则匹配与站点例外", Group.OFFLINE},
                {"connection", "Chrome 实际过滤连接", Group.WEB_FILTER},
                {"web_scriptlet_early", "Scriptlet 早期执行、隔离世界与例外", Group.SCRIPTLET_OOPIF},
                {"web_scriptlet_rules", "Scriptlet JSON 与 Fetch 干预", Group.SCRIPTLET_OOPIF},
                {"web_scriptlet_frames", "Scriptlet 同源、跨源与嵌套框架早期执行", Group.SCRIPTLET_OOPIF},
                {"web_oopif_churn", "短命跨源 iframe 频繁插拔", Group.SCRIPTLET_OOPIF},
                {"web_frame_network", "同源、跨源与嵌套框架请求过滤", Group.WEB_FILTER},
                {"web_frame_cosmetic", "框架静态、动态与过程式元素隐藏", Group.WEB_FILTER},
                {"web_allow", "网页正常请求与例外放行", Group.WEB_FILTER},
                {"web_block", "网页拦截与旧规则移除", Group.WEB_FILTER},
                {"web_rewrite", "网页请求参数清理", Group.WEB_FILTER},
                {"web_redirect", "网页替代资源", Group.WEB_FILTER},
                {"web_redirect_sdk", "广告 SDK 替代接口与回调", Group.WEB_FILTER},
                {"web_redirect_documents", "空 iframe 与 VAST/VMAP 响应", Group.WEB_FILTER},
                {"web_redirect_media", "空媒体解码", Group.WEB_FILTER},
                {"web_redirect_range", "媒体范围请求与 HEAD 响应", Group.WEB_FILTER},
                {"web_cosmetic", "静态、动态与过程式元素隐藏", Group.WEB_FILTER},
                {"records", "实际拦截计数与来源记录", Group.WEB_FILTER},
                {"cleanup", "临时资源清理", Group.ALL},
                {"external", "其他网页与过滤能力", Group.ALL}}) {
            String id = (String) row[0];
            definitions.put(id, (String) row[1]);
            groups.put(id, (Group) row[2]);
        }
        // Both maps are read-only after class initialisation, so the case list cannot change
        // between runs.
        CASES = Collections.unmodifiableMap(definitions);
        CASE_GROUP = Collections.unmodifiableMap(groups);
    }

    /**
     * Maps case ids to the concrete groups that must rerun them. Unknown ids and ALL-group ids add
     * nothing, and an empty outcome falls back to all three groups. Example: {"core", "web_block"}
     * gives {OFFLINE, WEB_FILTER}, while {"cleanup"} alone gives all three.
     */
    static Set<Group> groupsForCases(Collection<String> ids) {
        EnumSet<Group> groups = EnumSet.noneOf(Group.class);
        if (ids != null) {
            for (String id : ids) {
                Group group = CASE_GROUP.get(id);
                if (group != null && group != Group.ALL) {
                    groups.add(group);
                }
            }
        }
        if (groups.isEmpty()) {
            groups = EnumSet.of(Group.OFFLINE, Group.WEB_FILTER, Group.SCRIPTLET_OOPIF);
        }
        return groups;
    }

    /**
     * Failed cases come first and every other case follows, each part in CASES order; an id with
     * no entry in results counts as not failed.
     */
    static List<String> orderedCaseIds(Map<String, ScriptSelfTest.Result> results) {
        List<String> ordered = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (String id : CASES.keySet()) {
            ScriptSelfTest.Result result = results.get(id);
            if (result != null && "failed".equals(result.status)) {
                ordered.add(id);
            } else {
                others.add(id);
            }
        }
        ordered.addAll(others);
        return ordered;
    }

    /**
     * A step returns the detail text shown for a pass; any thrown exception except
     * CancellationException turns the step into a failure.
     */
    @FunctionalInterface
    interface StepWork {
        String run() throws Exception;
    }

    /**
     * Per-run state shared by the worker, the main thread and the session callbacks; the volatile
     * fields are the ones read across threads without a lock.
     */
    private static final class Run {
        final long startedAtMs = SystemClock.elapsedRealtime();
        /**
         * Two minutes after start: active() and the batch cancel predicate stop worker steps at
         * this point, and poll() finishes the run with a timeout.
         */
        final long deadline = startedAtMs + 120_000;
        final List<String> jsExceptions = Collections.synchronizedList(new ArrayList<String>());
        final EnumSet<Group> groups;
        volatile boolean running = true;
        final AdBlockPageLog pageLog = new AdBlockPageLog();
        /**
         * Empty until observe(Object) attaches a tab; while it is empty, poll() skips the
         * tab-still-open check.
         */
        WeakReference<Object> contents = new WeakReference<>(null);
        volatile ScriptTestServer server;
        AdBlockTestFixture fixture;
        File database;
        AdBlockLists lists;
        volatile AdBlockEngine engine;
        /**
         * Set only after factory.retain(), so that cleanup releases the factory exactly once and
         * only if it was retained.
         */
        boolean factoryHeld;
        AdBlockCounts counts;
        volatile AdBlockCounts.Tab tabCounts;
        volatile AdBlockSession session;
        JSONObject config;
        boolean inspecting;
        /**
         * Time the first complete page report arrived, or 0 before that; webResults() uses it for
         * its 2 s grace window on the records check.
         */
        long reportedAt;
        long connectStartedAt;

        Run(EnumSet<Group> groups) {
            this.groups = groups;
        }

        boolean wantOffline() { return groups.contains(Group.OFFLINE); }
        boolean wantWebFilter() { return groups.contains(Group.WEB_FILTER); }
        boolean wantScriptlet() { return groups.contains(Group.SCRIPTLET_OOPIF); }
        boolean wantWeb() { return wantWebFilter() || wantScriptlet(); }
        /**
         * Only used when a web group is selected; with both web groups the page gets "all",
         * otherwise the key of the one that was chosen.
         */
        String groupsQuery() {
            if (wantWebFilter() && wantScriptlet()) return "all";
            return wantWebFilter() ? Group.WEB_FILTER.queryKey : Group.SCRIPTLET_OOPIF.queryKey;
        }

        /**
         * Keeps at most 12 distinct messages and ignores null or empty ones, so a noisy page
         * cannot grow the list without bound.
         */
        void recordException(String message) {
            if (message == null || message.isEmpty()) return;
            synchronized (jsExceptions) {
                if (jsExceptions.size() < 12 && !jsExceptions.contains(message)) {
                    jsExceptions.add(message);
                }
            }
        }

        /**
         * Only the first two messages are appended to a failure detail; the full list goes into
         * the report through lastJsExceptions.
         */
        String exceptionEvidence() {
            synchronized (jsExceptions) {
                if (jsExceptions.isEmpty()) return "";
                return "；JS异常=" + String.join(" | ",
                        jsExceptions.subList(0, Math.min(2, jsExceptions.size())));
            }
        }
    }

    /**
     * results, summary, observers and the cleanup counter are updated through posts to this
     * handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread serialises prepare(), session connects and cleanup, so a cleanup queued by
     * finish() runs only after a still-running prepare() has returned.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            ReloadWorkers.named("Adblock-selftest"));
    private final Context context;
    private final AdBlockEngine.Factory factory;
    private final Map<String, ScriptSelfTest.Result> results = new LinkedHashMap<>();
    private final List<WeakReference<Runnable>> observers = new ArrayList<>();
    private volatile Run current;
    /**
     * Cleanup jobs queued but not yet reported back; busy() stays true until each has decremented
     * it on the main thread.
     */
    private volatile int cleanups;
    private boolean closed;
    private String summary = "使用临时订阅和本机网页，不改动现有配置。";
    private long startedAt;
    private final List<String> lastJsExceptions = new ArrayList<>();
    private String lastSessionDiag = "";
    /**
     * -1 means no run has finished, and report() then omits the duration line.
     */
    private long lastTotalDurationMs = -1;
    private String browser = "未知";

    /**
     * If the browser package cannot be found, the browser version stays at its default text. The
     * initial reset leaves every case pending except "external", which starts as skipped.
     */
    AdBlockSelfTest(Context context, AdBlockEngine.Factory factory) {
        this.context = context;
        this.factory = factory;
        try {
            browser = context.getPackageManager().getPackageInfo("com.android.chrome", 0).versionName;
        } catch (Exception ignored) {
        }
        reset(EnumSet.of(Group.OFFLINE, Group.WEB_FILTER, Group.SCRIPTLET_OOPIF), false);
    }

    /**
     * Without retention every case is first set back to pending. Each selected case is then marked
     * pending again, while unselected ones become skipped only when results are not retained.
     * Example: a retry with {WEB_FILTER} keeps earlier OFFLINE outcomes and reruns the web-filter
     * cases.
     */
    private void reset(EnumSet<Group> selected, boolean retainPreviousResults) {
        if (!retainPreviousResults) {
            results.clear();
            CASES.keySet().forEach(id -> results.put(id, new ScriptSelfTest.Result("pending", "")));
        }
        boolean offline = selected.contains(Group.OFFLINE);
        boolean web = selected.contains(Group.WEB_FILTER);
        boolean adaptive = selected.contains(Group.SCRIPTLET_OOPIF);
        boolean anyWeb = web || adaptive;
        for (String id : CASES.keySet()) {
            // "external" covers checks this class never performs, so it is skipped on every reset.
            if ("external".equals(id)) {
                results.put(id, new ScriptSelfTest.Result("skipped",
                        "真实订阅服务器、不同网站、worker/WebSocket、首次导航、BFCache、浏览器重启、其他 scriptlet 与弹窗等需另行验证。"));
                continue;
            }
            if ("cleanup".equals(id)) {
                results.put(id, new ScriptSelfTest.Result("pending", ""));
                continue;
            }
            // "native_bridge" is always wanted because prepare() reports it before any
            // group-specific work.
            boolean wanted = switch (CASE_GROUP.get(id)) {
                case OFFLINE -> offline;
                case WEB_FILTER -> web;
                case SCRIPTLET_OOPIF -> "native_bridge".equals(id) || adaptive;
                case ALL -> true;
            };
            // "connection" belongs to WEB_FILTER, but either web group needs the live tab
            // connection.
            if ("connection".equals(id)) wanted = anyWeb;
            if (wanted) {
                results.put(id, new ScriptSelfTest.Result("pending", ""));
            } else if (!retainPreviousResults) {
                results.put(id, new ScriptSelfTest.Result("skipped", "本次分组未包含此项"));
            }
        }
    }

    boolean busy() {
        // && binds tighter than ||, so a pending cleanup keeps the instance busy even after the
        // run itself has stopped.
        return current != null && current.running || cleanups != 0;
    }

    String summary() {
        return summary;
    }

    ScriptSelfTest.Result result(String id) {
        return results.get(id);
    }

    List<String> orderedCases() {
        return orderedCaseIds(results);
    }

    boolean hasFailed() {
        return results.values().stream().anyMatch(result -> "failed".equals(result.status));
    }

    /**
     * Only a weak reference is kept, so the caller must hold the Runnable strongly or it is
     * silently dropped.
     */
    void observe(Runnable observer) {
        observers.add(new WeakReference<>(observer));
    }

    /**
     * Cleared references are pruned first. The loop runs over a copy because a failing observer is
     * removed from the live list while iterating, and an observer that throws a RuntimeException
     * is dropped and never called again.
     */
    private void changed() {
        observers.removeIf(reference -> reference.get() == null);
        for (WeakReference<Runnable> reference : new ArrayList<>(observers)) {
            Runnable observer = reference.get();
            if (observer == null) continue;
            try {
                observer.run();
            } catch (RuntimeException e) {
                observers.remove(reference);
            }
        }
    }

    /**
     * Posts the update to the main thread and discards it if the run was replaced or already
     * finished, so a late worker result cannot overwrite the marks finish() set.
     */
    private void result(Run run, String id, boolean ok, String detail, long durationMs) {
        main.post(() -> {
            if (current != run || !run.running) return;
            results.put(id, new ScriptSelfTest.Result(ok ? "passed" : "failed", clip(detail), durationMs));
            changed();
        });
    }

    /**
     * Caps a detail at 500 characters; null becomes an empty string.
     */
    private static String clip(String value) {
        return value == null ? "" : value.substring(0, Math.min(500, value.length()));
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Thrown when the run was stopped, replaced or ran past its deadline; prepare() swallows it
     * without finishing because finish() or the poll timeout already handles that run.
     */
    private void active(Run run) {
        if (!run.running || current != run || SystemClock.elapsedRealtime() >= run.deadline) {
            throw new CancellationException();
        }
    }

    /**
     * Records the step's elapsed milliseconds either way. The boolean result lets a later step
     * depend on an earlier one, as "origins" does on "includes", and cancellation propagates so
     * that prepare() aborts instead of recording a failure.
     */
    private boolean runStep(Run run, String id, StepWork work) {
        active(run);
        long started = SystemClock.elapsedRealtime();
        try {
            result(run, id, true, work.run(), SystemClock.elapsedRealtime() - started);
            return true;
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            result(run, id, false, AdBlockService.message(e), SystemClock.elapsedRealtime() - started);
            return false;
        }
    }

    void start(Activity activity) {
        start(activity, Group.ALL);
    }

    /**
     * A null group or ALL selects all three concrete groups.
     */
    void start(Activity activity, Group group) {
        start(activity,
                group == null || group == Group.ALL
                        ? EnumSet.of(Group.OFFLINE, Group.WEB_FILTER, Group.SCRIPTLET_OOPIF)
                        : EnumSet.of(group),
                false);
    }

    /**
     * Reruns only the groups that own failed cases and retains the other results; returns false
     * without starting when nothing has failed. If only "cleanup" failed, groupsForCases falls
     * back to all three groups.
     */
    boolean retryFailed(Activity activity) {
        List<String> failedIds = new ArrayList<>();
        results.forEach((id, result) -> {
            if ("failed".equals(result.status)) failedIds.add(id);
        });
        if (failedIds.isEmpty()) return false;
        start(activity, EnumSet.copyOf(groupsForCases(failedIds)), true);
        return true;
    }

    /**
     * Throws if the instance is closed or a run or cleanup is outstanding. current is set before
     * changed() so observers already see the new run, and the Activity is held weakly so the run
     * does not keep it alive.
     */
    void start(Activity activity, Set<Group> groups, boolean retainPreviousResults) {
        if (closed || busy()) {
            throw new IllegalStateException("请等待当前测试或清理结束");
        }
        EnumSet<Group> selected = groups == null || groups.isEmpty() || groups.contains(Group.ALL)
                ? EnumSet.of(Group.OFFLINE, Group.WEB_FILTER, Group.SCRIPTLET_OOPIF)
                : EnumSet.copyOf(groups);
        reset(selected, retainPreviousResults);
        startedAt = System.currentTimeMillis();
        lastJsExceptions.clear();
        lastSessionDiag = "";
        lastTotalDurationMs = -1;
        Run run = new Run(selected);
        current = run;
        // Shown until prepare() or poll() replaces it; the text depends on whether the offline
        // steps come first.
        summary = selected.contains(Group.OFFLINE) ? "正在检查临时订阅…" : "正在准备测试规则…";
        changed();
        WeakReference<Activity> activityReference = new WeakReference<>(activity);
        worker.execute(() -> prepare(run, activityReference));
        main.postDelayed(() -> poll(run), 300);
    }

    /**
     * Redirects are not followed automatically, no cookies are kept and each call is limited to 5
     * s.
     */
    private static OkHttpClient http() {
        return new OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .callTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    /**
     * With includeRoot the test root subscription is fetched, while without it no sources are
     * passed and the lists come from what is already stored. The predicate stops the fetch once
     * the run stops or passes its deadline.
     */
    private AdBlockLists.Batch batch(Run run, boolean includeRoot) throws Exception {
        active(run);
        Set<String> sources = includeRoot
                ? Set.of(run.server.root + "rules/root.txt")
                : Set.of();
        return run.lists.prepare(run.config, sources,
                () -> run.running && SystemClock.elapsedRealtime() < run.deadline, run.engine);
    }

    /**
     * Builds a GET xmlhttprequest from the test page to root + path and waits up to 5 s for the
     * engine's verdict.
     */
    private JSONObject match(Run run, String path) throws Exception {
        JSONObject request = new JSONObject()
                .put("url", run.server.root + path)
                .put("originURL", run.server.root + "page")
                .put("topURL", run.server.root + "page")
                .put("type", "xmlhttprequest")
                .put("method", "GET");
        return run.engine.match(request, true).get(5, TimeUnit.SECONDS);
    }

    /**
     * Runs on the worker. Each offline step records its own result; an exception outside a step
     * ends the run through the outer catch.
     */
    private void prepare(Run run, WeakReference<Activity> activityReference) {
        try {
            active(run);
            boolean nativeBridge = NativeDevToolsBridge.isActive();
            String bridgeStatus = NativeDevToolsBridge.status();
            // Recorded as passed either way: the detail only states whether the native bridge is
            // active or the pure CDP path is used.
            result(run, "native_bridge", true, (nativeBridge
                    ? "原生 OOPIF 继承桥接已激活（" : "已降级到纯 CDP 路径（") + bridgeStatus + "）", 0);
            // Retained before any engine is created; factoryHeld tells cleanup to release it.
            factory.retain();
            run.factoryHeld = true;
            run.fixture = new AdBlockTestFixture(
                    AdBlockEngine.resource("redirect-selftest.js") + "\n"
                            + AdBlockEngine.resource("selftest.js"));
            run.server = new ScriptTestServer(run.fixture);
            // A random file name in the no-backup directory gives every run an empty database,
            // which cleanup deletes.
            run.database = new File(context.getNoBackupFilesDir(),
                    "adblock-test-" + UUID.randomUUID() + ".db");
            run.lists = new AdBlockLists(context, http(), run.database.getAbsolutePath());
            run.engine = factory.create();
            String root = run.server.root;
            String parentUrl = root + "rules/root.txt";
            String childUrl = root + "rules/child.txt";
            // Default configuration, enabled, with a single subscription pointing at the local
            // root list.
            run.config = AdBlockConfig.defaults().toJson().put("enabled", true).put("subscriptions",
                    new JSONArray().put(new JSONObject().put("url", parentUrl)
                            .put("title", "内置测试订阅").put("enabled", true)));
            // Stays null if the offline group is not selected or the "update" step failed, because
            // refreshed[0] is then never set.
            AdBlockLists.Batch updated = null;
            if (run.wantOffline()) {
                // One-element arrays let the step lambdas hand a batch back to this method.
                AdBlockLists.Batch[] fetched = new AdBlockLists.Batch[1];
                // Fetches the root list, compiles it into the engine and commits it. The checks
                // require that the inactive conditional branch was never requested, that the first
                // list has exactly one document and that a child-list rule actually blocks.
                boolean includes = runStep(run, "includes", () -> {
                    AdBlockLists.Batch initial = batch(run, true);
                    run.engine.prepare(run.config, initial.lists);
                    run.lists.commit(initial);
                    fetched[0] = initial;
                    check(run.fixture.hits("rules/inactive.txt") == 0
                                    && initial.lists.getJSONObject(0).getJSONArray("documents").length() == 1,
                            "条件分支或子列表数量不符");
                    check(match(run, "blocked-v1").optString("action").equals("block"),
                            "子列表规则没有参与实际引擎匹配");
                    return "实际 HTTP、V8 编译与 SQLite 提交通过；未请求不活动分支。";
                });
                runStep(run, "origins", () -> {
                    check(includes, "前置子列表加载未通过");
                    JSONObject matched = match(run, "blocked-v1");
                    JSONArray origins = matched.getJSONArray("origins");
                    JSONObject origin = origins.getJSONObject(0);
                    String resource = origin.optString("resource");
                    int line = origin.optInt("line");
                    boolean oversizedSource = resource.isEmpty() && line == 0
                            && origin.optString("raw").contains("blocked-v1");
                    boolean original = childUrl.equals(resource) && line == 2;
                    check(parentUrl.equals(origin.optString("source")) && (oversizedSource || original),
                            "订阅、子列表或原始行号不符");
                    return original ? "所属订阅、子列表地址与第 2 行规则一致。"
                            : "所属订阅与规则来源一致（紧凑来源映射）。";
                });
                AdBlockLists.Batch[] refreshed = new AdBlockLists.Batch[1];
                // The fixture now serves updated content. A fresh engine is prepared and the batch
                // committed; if either throws, the new engine is closed and the old one keeps
                // serving. Only after both succeed is the old engine closed and replaced.
                runStep(run, "update", () -> {
                    run.fixture.mode = AdBlockTestFixture.Mode.UPDATED;
                    AdBlockLists.Batch next = batch(run, true);
                    AdBlockEngine replacement = factory.create();
                    try {
                        replacement.prepare(run.config, next.lists);
                        run.lists.commit(next);
                    } catch (Exception e) {
                        replacement.close();
                        throw e;
                    }
                    run.engine.close();
                    run.engine = replacement;
                    refreshed[0] = next;
                    // Expects exactly one 304 for the parent, a second fetch of the child and
                    // stored validators equal to the first-version values, which shows the
                    // conditional request headers were sent.
                    check(run.fixture.parent304.get() == 1 && run.fixture.hits("rules/child.txt") == 2
                            && run.fixture.validator("rules/root.txt").equals("\"parent-v1\"")
                            && run.fixture.validator("rules/child.txt").equals("\"child-v1\""),
                            "条件请求头不符");
                    check(match(run, "blocked-v1").optString("action").equals("allow")
                                    && match(run, "blocked-v2").optString("action").equals("block"),
                            "子列表更新未替换旧规则");
                    return "父文件 304 后子文件更新；新规则生效，旧规则移除。";
                });
                updated = refreshed[0];
                // Snapshots taken outside any step; the "rollback", "paths" and "offline" steps
                // compare against them to prove rejected updates changed nothing. A failure here
                // ends the whole run.
                Map<?, ?> updateDates = run.lists.updateDates();
                String updatedBatchDump = batch(run, false).lists.toString();
                // A 503 and an HTML page from the child must each be rejected, with dates, cached
                // lists and the engine's verdict left unchanged.
                runStep(run, "rollback", () -> {
                    expectFailure(run, AdBlockTestFixture.Mode.FAILURE);
                    expectFailure(run, AdBlockTestFixture.Mode.HTML);
                    check(updateDates.equals(run.lists.updateDates())
                                    && updatedBatchDump.equals(batch(run, false).lists.toString())
                                    && match(run, "blocked-v2").optString("action").equals("block"),
                            "失败后缓存、日期或旧引擎发生变化");
                    return "子文件 HTTP 503 和 HTML 错误页均拒绝；缓存、日期及引擎保持。";
                });
                // Each hostile fixture mode must fail, the out-of-bounds and too-deep files must
                // never be requested, and the cache must match the snapshot.
                runStep(run, "paths", () -> {
                    for (AdBlockTestFixture.Mode mode : new AdBlockTestFixture.Mode[]{
                            AdBlockTestFixture.Mode.CYCLE,
                            AdBlockTestFixture.Mode.TRAVERSAL,
                            AdBlockTestFixture.Mode.REDIRECT,
                            AdBlockTestFixture.Mode.DEPTH}) {
                        expectFailure(run, mode);
                    }
                    check(run.fixture.hits("escape.txt") == 0 && run.fixture.hits("secret.txt") == 0
                                    && run.fixture.hits("rules/depth8.txt") == 0,
                            "越界地址或超深文件已被请求");
                    check(updateDates.equals(run.lists.updateDates())
                                    && updatedBatchDump.equals(batch(run, false).lists.toString()),
                            "拒绝的订阅改写了缓存");
                    return "循环、越目录、越界重定向和超过 8 层的 include 已拒绝。";
                });
                // Reopens the lists on the same database file. The cached dump and dates must come
                // back unchanged, and the parent and child hit counts must not move, meaning no
                // network request was made.
                runStep(run, "offline", () -> {
                    int parentHits = run.fixture.hits("rules/root.txt");
                    int childHits = run.fixture.hits("rules/child.txt");
                    run.lists.close();
                    run.lists = new AdBlockLists(context, http(), run.database.getAbsolutePath());
                    check(updatedBatchDump.equals(batch(run, false).lists.toString())
                            && updateDates.equals(run.lists.updateDates())
                            && parentHits == run.fixture.hits("rules/root.txt")
                            && childHits == run.fixture.hits("rules/child.txt"),
                            "重新打开数据库未完整恢复，或产生了网络请求");
                    return "关闭并重新打开独立 SQLite，完整恢复且无网络请求。";
                });
                // Falls back to the stored batch when the update did not run or failed.
                AdBlockLists.Batch active = updated != null ? updated : batch(run, false);
                runStep(run, "core", () -> {
                    check(match(run, "exception").optString("action").equals("allow"), "网络例外未生效");
                    check(match(run, "allowed").optString("action").equals("allow"), "普通请求被误拦截");
                    JSONObject siteConfig = new JSONObject(run.config.toString()).put("disabledSites",
                            new JSONArray().put("127.0.0.1"));
                    try (AdBlockEngine siteEngine = factory.create()) {
                        siteEngine.prepare(siteConfig, active.lists);
                        JSONObject request = new JSONObject().put("url", root + "blocked-v2")
                                .put("originURL", root + "page").put("topURL", root + "page")
                                .put("type", "xmlhttprequest");
                        JSONObject result = siteEngine.match(request, true).get(5, TimeUnit.SECONDS);
                        check(result.optString("reason").equals("site-exception"), "站点例外未生效");
                    }
                    return "正常请求、规则例外和站点例外匹配通过；此项不代表网页入口已验证。";
                });
            }
            // Offline-only runs end here on the main thread.
            if (!run.wantWeb()) {
                main.post(() -> finish(run, "测试完成", false));
                return;
            }
            // Earlier steps left the fixture in a failure mode, so it is set back to UPDATED. If
            // the update did not run, the root is fetched and committed now so the engine has
            // rules for the page.
            run.fixture.mode = AdBlockTestFixture.Mode.UPDATED;
            if (updated == null) {
                AdBlockLists.Batch fallback = batch(run, true);
                run.engine.prepare(run.config, fallback.lists);
                run.lists.commit(fallback);
            }
            active(run);
            // In-memory store: a running total, a no-op close and ignored errors, so test blocks
            // are never persisted.
            run.counts = new AdBlockCounts(new AdBlockCounts.Store() {
                long total;

                @Override
                public long add(long delta) { return total += delta; }

                @Override
                public void close() {}
            }, error -> {});
            run.tabCounts = run.counts.new Tab();
            // The groups query tells the page which case groups to run.
            String pageUrl = root + "page?groups=" + run.groupsQuery();
            // Launched on the main thread; skipped if the run was replaced, and the run is
            // cancelled if the starting Activity is gone.
            main.post(() -> {
                if (current != run || !run.running) return;
                Activity activity = activityReference.get();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    finish(run, "启动页面已关闭", true);
                    return;
                }
                try {
                    run.connectStartedAt = SystemClock.elapsedRealtime();
                    // The explicit package and the create_new_tab extra open the page in a new
                    // browser tab; connectStartedAt is the start of the "connection" duration.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl))
                            .setPackage("com.android.chrome").putExtra("create_new_tab", true));
                    summary = "正在检查 Chrome 网页，请保持测试标签页在前台。";
                    changed();
                } catch (RuntimeException e) {
                    finish(run, "无法打开测试页：" + AdBlockService.message(e), false);
                }
            });
        } catch (CancellationException ignored) {
        } catch (Exception e) {
            // Any other failure in the setup outside a step ends the run with the error message.
            main.post(() -> finish(run, "测试中断：" + AdBlockService.message(e), false));
        }
    }

    /**
     * Sets the fixture mode and requires an UpdateFailure attributed to the root URL whose message
     * contains the expected fragment. A fetch that succeeds throws IllegalStateException, which
     * this catch does not handle, so the calling step fails.
     */
    private void expectFailure(Run run, AdBlockTestFixture.Mode mode) throws Exception {
        run.fixture.mode = mode;
        try {
            batch(run, true);
            throw new IllegalStateException("未拒绝测试输入：" + mode);
        } catch (AdBlockLists.UpdateFailure e) {
            check(e.url.equals(run.server.root + "rules/root.txt"),
                    "错误未归属顶层订阅");
            String expected = switch (mode) {
                case FAILURE -> "503";
                case HTML -> "规则文本";
                case CYCLE -> "循环";
                case TRAVERSAL -> "parent directory";
                case REDIRECT -> "redirect";
                case DEPTH -> "8";
                default -> throw new IllegalArgumentException("Unexpected fixture mode");
            };
            check(AdBlockService.message(e).contains(expected),
                    "失败原因与测试目标不符：" + AdBlockService.message(e));
        }
    }

    /**
     * Attaches a session at most once per run. It needs tabCounts to be set, which prepare() does
     * only when a web group runs, and it skips destroyed or incognito tabs and frames the test
     * server does not own. The engine and config are passed as suppliers so the session sees later
     * engine swaps, and rule saving always fails. connect runs on the worker.
     */
    void observe(Object contentViewCore) {
        Run run = current;
        if (run == null || !run.running || run.tabCounts == null || run.session != null
                || contentViewCore == null) return;
        try {
            if (ChromeHost.destroyed(contentViewCore) || ChromeHost.incognito(contentViewCore)) {
                return;
            }
            Object frame = ChromeHost.mainFrame(contentViewCore);
            if (frame == null || !run.server.owns(ChromeHost.frameUrl(frame))) return;
            Object tab = ScriptBrowser.findTab(contentViewCore);
            if (tab == null) return;
            run.contents = new WeakReference<>(contentViewCore);
            AdBlockSession session = new AdBlockSession(ChromeHost.tabId(tab), () -> run.engine,
                    () -> run.config, new ModuleLog(), run.tabCounts, run.pageLog,
                    (kind, origin, selectors) -> {
                        CompletableFuture<JSONObject> rejected = new CompletableFuture<>();
                        rejected.completeExceptionally(new IllegalStateException("测试不保存规则"));
                        return rejected;
                    }, run.server.root);
            session.diagnosticListener = run::recordException;
            run.session = session;
            worker.execute(session::connect);
        } catch (Exception e) {
            finish(run, "连接测试页失败：" + AdBlockService.message(e), false);
        }
    }

    /**
     * Reschedules itself every 300 ms while the run is current and running. Each pass checks the
     * deadline and that the tab is still on the test page, advances the session, and once the
     * session is ready starts at most one page inspection at a time.
     */
    private void poll(Run run) {
        if (current != run || !run.running) return;
        try {
            if (SystemClock.elapsedRealtime() >= run.deadline) {
                finish(run, "测试超时，未完成项已标为失败", false);
                return;
            }
            Object contents = run.contents.get();
            if (contents != null) {
                Object frame = ChromeHost.destroyed(contents) ? null : ChromeHost.mainFrame(contents);
                if (frame == null || !run.server.owns(ChromeHost.frameUrl(frame))) {
                    finish(run, "测试标签页已关闭或离开", true);
                    return;
                }
            }
            AdBlockSession session = run.session;
            if (session != null) {
                // A session that closed on its own ends the run with its failure and the first JS
                // exceptions.
                if (session.closed) {
                    finish(run, "过滤连接已断开：" + session.failure
                            + run.exceptionEvidence(), false);
                    return;
                }
                session.tick();
                if (session.ready) {
                    if (session.scriptletsFailed()) {
                        finish(run, session.scriptletStatus()
                                + run.exceptionEvidence(), false);
                        return;
                    }
                    // fixture.ready is set only once, so "connection" is recorded once, with the
                    // time since the tab was opened, or -1 if none was recorded.
                    if (!run.fixture.ready && session.scriptletsReady()) {
                        run.fixture.ready = true;
                        result(run, "connection", true,
                                "已在实际 Chrome 标签页连接 Fetch；网页检查从确认连接后开始。",
                                run.connectStartedAt > 0
                                ? SystemClock.elapsedRealtime() - run.connectStartedAt : -1);
                    }
                    // The flag prevents overlapping inspections; the completion callback clears it
                    // on the main thread before any stale-run check.
                    if (!run.inspecting) {
                        run.inspecting = true;
                        session.inspectTestPage(run.server.root).whenComplete((value, error) -> main.post(() -> {
                            run.inspecting = false;
                            if (current != run || !run.running) return;
                            if (error != null) {
                                finish(run, "读取网页结果失败：" + AdBlockService.message(error), false);
                                return;
                            }
                            JSONObject result = value.optJSONObject("result");
                            JSONObject report = result == null ? null : result.optJSONObject("value");
                            // Only a finished report for this server root is accepted; otherwise a
                            // later poll inspects again.
                            if (report != null && run.server.root.equals(report.optString("root"))
                                    && report.optBoolean("done")) {
                                webResults(run, report);
                            }
                        }));
                    }
                }
            }
        } catch (Exception e) {
            finish(run, "测试巡检失败：" + AdBlockService.message(e), false);
            return;
        }
        main.postDelayed(() -> poll(run), 300);
    }

    /**
     * Combines the page's verdict with the local server's hit counts: a case passes only if the
     * page says ok and the requests the server saw match what filtering should allow. A missing
     * item takes the page's fatal text or a default, with duration -1.
     */
    private void webResults(Run run, JSONObject report) {
        if (run.reportedAt == 0) run.reportedAt = SystemClock.elapsedRealtime();
        JSONObject reported = report.optJSONObject("results");
        List<String> ids = new ArrayList<>();
        if (run.wantScriptlet()) ids.addAll(WEB_SCRIPTLET_IDS);
        if (run.wantWebFilter()) ids.addAll(WEB_FILTER_IDS);
        for (String id : ids) {
            JSONObject item = reported == null ? null : reported.optJSONObject(id);
            boolean ok = item != null && Boolean.TRUE.equals(item.opt("ok"));
            long durationMs = item == null ? -1 : item.optLong("durationMs", -1);
            String detail = item == null ? report.optString("fatal", "未收到本项结果") : item.optString("message");
            if (id.equals("web_scriptlet_rules")) {
                ok = ok && run.fixture.hits("scriptlet-fetch") == 0;
            }
            if (id.equals("web_scriptlet_frames")) {
                // Exactly three requests must reach the scriptlet frame path, and the blocked and
                // redirected frame resources none.
                ok = ok && run.fixture.hits("scriptlet-frame") == 3;
            }
            if (id.equals("web_frame_network")) {
                ok = ok && run.fixture.hits("filter-frame") == 3
                        && run.fixture.hits("frame-allowed") == 3
                        && run.fixture.hits("frame-exception") == 3
                        && run.fixture.hits("frame-blocked") == 0
                        && run.fixture.hits("frame-redirect.js") == 0;
            }
            if (id.equals("web_block")) {
                ok = ok && run.fixture.hits("blocked-v2") == 0
                        && run.fixture.hits("blocked-v1") == 1;
            }
            if (id.equals("web_allow")) {
                ok = ok && run.fixture.hits("allowed") == 1 && run.fixture.hits("exception") == 1;
            }
            if (id.equals("web_redirect")) {
                ok = ok && run.fixture.hits("redirect.js") == 0;
            }
            // Any request to a resource the case expects to be replaced by a local substitute
            // means the redirect did not happen.
            for (String path : AdBlockTestFixture.redirectPaths(id)) {
                ok = ok && run.fixture.hits(path) == 0;
            }
            // The page reported a pass but the server counts disagree, so the detail is replaced
            // with that mismatch.
            if (!ok && detail.equals("通过")) detail = "网页结果与本机服务器请求记录不一致";
            if (!ok) detail += run.exceptionEvidence();
            results.put(id, new ScriptSelfTest.Result(ok ? "passed" : "failed", clip(detail), durationMs));
        }
        if (run.wantWebFilter()) {
            AdBlockPageLog.Snapshot pageSnapshot = run.pageLog.snapshot();
            AdBlockSelfTestRecords.Check check = AdBlockSelfTestRecords.inspect(
                    run.tabCounts.blocked(), pageSnapshot, run.server.root);
            boolean recordsOk = check.passed();
            // Grace case: if blocking itself passed but fewer than 4 blocks are counted and the
            // first report is under 2 s old, it returns without finishing, so a later poll
            // rechecks the records with fresh counts.
            if (!recordsOk && result("web_block").status.equals("passed")
                    && result("web_frame_network").status.equals("passed")
                    && run.tabCounts.blocked() < 4
                    && SystemClock.elapsedRealtime() - run.reportedAt < 2_000) {
                return;
            }
            results.put("records", new ScriptSelfTest.Result(recordsOk ? "passed" : "failed", check.detail(), -1));
        }
        finish(run, "测试完成", false);
    }

    /**
     * Remaining pending cases are marked cancelled rather than failed.
     */
    void cancel() {
        Run run = current;
        if (run != null && run.running) finish(run, "测试已停止", true);
    }

    /**
     * Runs once per run because it clears running first. cleanups is incremented before anything
     * else so busy() stays true until cleanup reports back. The session is closed at once, and
     * pending cases other than "cleanup" take the outcome text.
     */
    private void finish(Run run, String outcome, boolean cancelled) {
        if (current != run || !run.running) return;
        cleanups++;
        run.running = false;
        lastTotalDurationMs = SystemClock.elapsedRealtime() - run.startedAtMs;
        synchronized (run.jsExceptions) {
            lastJsExceptions.clear();
            lastJsExceptions.addAll(run.jsExceptions);
        }
        AdBlockSession session = run.session;
        if (session != null) {
            lastSessionDiag = session.diagnosticSummary();
            session.diagnosticListener = null;
            session.close();
        }
        for (String id : CASES.keySet()) {
            if (!id.equals("cleanup") && result(id).status.equals("pending")) {
                results.put(id, new ScriptSelfTest.Result(cancelled ? "cancelled" : "failed", outcome));
            }
        }
        summary = outcome + "，正在清理临时资源…";
        changed();
        // Closes the session, server, counts, engine, lists and the database file in order. Every
        // resource is attempted even after a failure, but only the first error message is kept.
        worker.execute(() -> {
            long started = SystemClock.elapsedRealtime();
            List<AutoCloseable> resources = new ArrayList<>();
            // The session is closed again and awaited here so cleanup can fail if it did not shut
            // down without an error.
            resources.add(() -> {
                if (run.session != null) {
                    run.session.close();
                    run.session.awaitClosed();
                    check(run.session.failure == null, "过滤连接未正常释放：" + run.session.failure);
                }
            });
            if (run.server != null) resources.add(run.server);
            if (run.counts != null) resources.add(run.counts);
            if (run.engine != null) resources.add(run.engine);
            if (run.lists != null) resources.add(run.lists);
            resources.add(() -> {
                if (run.database != null && run.database.exists()) {
                    check(SQLiteDatabase.deleteDatabase(run.database), "临时数据库删除失败");
                }
            });
            String cleanupFailure = "";
            for (AutoCloseable resource : resources) {
                try {
                    resource.close();
                } catch (Exception e) {
                    if (cleanupFailure.isEmpty()) cleanupFailure = AdBlockService.message(e);
                }
            }
            try {
                // The factory is released once per run, and only if retain() succeeded.
                if (run.factoryHeld) {
                    factory.release();
                    run.factoryHeld = false;
                }
            } catch (RuntimeException e) {
                if (cleanupFailure.isEmpty()) cleanupFailure = AdBlockService.message(e);
            }
            long duration = SystemClock.elapsedRealtime() - started;
            String normalizedFailure = cleanupFailure;
            // The cleanup counter is decremented even for a stale run so busy() can clear; the
            // result and summary are written only if this run is still current.
            main.post(() -> {
                cleanups--;
                if (current != run) return;
                results.put("cleanup", new ScriptSelfTest.Result(
                        normalizedFailure.isEmpty() ? "passed" : "failed",
                        normalizedFailure.isEmpty() ? "过滤连接、监听端口与临时数据库已释放。" : normalizedFailure,
                        duration));
                summary = outcome + " · " + count("passed") + " 项通过，"
                        + count("failed") + " 项失败，" + count("skipped") + " 项跳过"
                        + (cancelled ? "，" + count("cancelled") + " 项停止" : "")
                        + (lastTotalDurationMs >= 0
                        ? "（" + formatSeconds(lastTotalDurationMs) + "）" : "");
                changed();
            });
        });
    }

    /**
     * Under one second the value is shown in milliseconds, otherwise in seconds to one decimal:
     * 850 gives "850 ms" and 1234 gives "1.2 s".
     */
    private static String formatSeconds(long ms) {
        if (ms < 1_000) return ms + " ms";
        return String.format(Locale.ROOT, "%.1f s", ms / 1_000.0);
    }

    private long count(String status) {
        return results.values().stream().filter(result -> result.status.equals(status)).count();
    }

    String report() {
        return report(false);
    }

    /**
     * Uses the first supported ABI, or "unknown" when none is listed.
     */
    String report(boolean failuresOnly) {
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0]
                : "unknown";
        return formatReport("Chrome 广告拦截自动测试",
                "0.4.105",
                browser, abi,
                (NativeDevToolsBridge.isActive() ? "已激活" : "降级/未激活")
                        + " (" + NativeDevToolsBridge.status() + ")",
                startedAt, lastTotalDurationMs, summary, CASES, results,
                lastSessionDiag, lastJsExceptions, failuresOnly);
    }

    /**
     * Static so that a report can be built from any case and result maps. startedAt 0 prints a
     * not-yet-run line, and a negative duration is omitted. Failed cases come first; with
     * failuresOnly the others are left out and a placeholder appears if nothing failed. Ids
     * without a result are skipped, and the diagnostics block appears only when there is something
     * to show.
     */
    static String formatReport(String title, String version, String browser,
                               String abi, String nativeBridge, long startedAt,
                               long totalDurationMs, String summary,
                               Map<String, String> cases,
                               Map<String, ScriptSelfTest.Result> results,
                               String sessionDiag, List<String> jsExceptions,
                               boolean failuresOnly) {
        StringBuilder builder = new StringBuilder(title)
                .append("\n模块：").append(version)
                .append("\nChrome：").append(browser).append(" (").append(abi).append(")")
                .append("\n原生桥接：").append(nativeBridge)
                .append("\n时间：")
                .append(startedAt == 0 ? "尚未运行"
                        : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(startedAt)));
        if (totalDurationMs >= 0) {
            builder.append("\n耗时：").append(formatSeconds(totalDurationMs));
        }
        builder.append('\n')
                .append(summary).append('\n');
        List<String> ordered = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (String id : cases.keySet()) {
            ScriptSelfTest.Result result = results.get(id);
            if (result != null && "failed".equals(result.status)) failed.add(id); else others.add(id);
        }
        ordered.addAll(failed);
        if (!failuresOnly) ordered.addAll(others);
        if (failuresOnly && failed.isEmpty()) {
            builder.append("\n（无失败项）");
        } else {
            for (String id : ordered) {
                ScriptSelfTest.Result result = results.get(id);
                if (result == null) continue;
                builder.append('\n').append(result.labelWithDuration()).append(" · ")
                        .append(cases.get(id));
                if (!result.detail.isEmpty()) builder.append("\n  ").append(result.detail);
            }
        }
        if ((sessionDiag != null && !sessionDiag.isEmpty())
                || (jsExceptions != null && !jsExceptions.isEmpty())) {
            builder.append("\n\n诊断快照：");
            if (sessionDiag != null && !sessionDiag.isEmpty()) {
                builder.append("\n  ").append(sessionDiag);
            }
            if (jsExceptions != null && !jsExceptions.isEmpty()) {
                for (String exception : jsExceptions) {
                    builder.append("\n  JS异常：").append(exception);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Returns only after close() has shut the worker down and its queued tasks finished. An
     * interrupt does not stop the wait; it is restored on the thread afterwards.
     */
    void awaitClosed() {
        boolean interrupted = false;
        try {
            while (!worker.isTerminated()) {
                try {
                    worker.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * A second call does nothing. cancel() queues its cleanup before shutdown(), and an executor
     * still runs tasks queued before shutdown. Observers are cleared so the final cleanup callback
     * notifies nobody.
     */
    void close() {
        if (closed) return;
        closed = true;
        cancel();
        worker.shutdown();
        observers.clear();
    }
}
