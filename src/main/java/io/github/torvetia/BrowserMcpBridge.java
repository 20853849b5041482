/*
 * Exposes browser-control tools to an MCP client and carries them out against Chrome's normal
 * tabs. Tab listing, opening, switching and closing go to a Host callback that runs on the main
 * Handler's thread. Navigation, page inspection, input, scrolling, screenshots and JavaScript
 * evaluation are sent as Chrome DevTools commands on a two-thread worker pool. Those commands
 * reuse per-tab DevTools sessions held in a small access-ordered cache. Each call ends by
 * recording an activity entry and passing a finished MCP result to the caller's callback. close()
 * drops the sessions and turns off eval; shutdown() also sets a flag that later calls check, then
 * stops the worker pool.
 */
package io.github.torvetia;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges MCP browser tools to Chrome normal tabs over the Chrome DevTools protocol.
 */
final class BrowserMcpBridge {
    /**
     * Capacity of the activity deque; recordActivity drops the oldest entry once 30 are held.
     */
    private static final int MAX_ACTIVITY = 30;
    /**
     * Limit on browser_eval expression length, in chars: 64 * 1024 = 65536.
     */
    private static final int MAX_EVAL_CHARS = 64 * 1024;
    /**
     * Limit on the JSON-rendered eval result, in chars: 256 * 1024 = 262144.
     */
    private static final int MAX_RESULT_CHARS = 256 * 1024;
    /**
     * Limit on the base64 screenshot string length, in chars rather than decoded bytes: 6 * 1024 *
     * 1024 = 6291456.
     */
    private static final int MAX_SCREENSHOT_BASE64 = 6 * 1024 * 1024;

    /**
     * May be null; onMain then runs host work inline on the calling thread.
     */
    private final Handler main;
    private final Host host;
    private final CdpFactory cdpFactory;
    /**
     * Runs through notifyChanged after state the UI may show changes, but not once shutdown is
     * set.
     */
    private final Runnable onChanged;

    // CDP work runs on two daemon worker threads, off the main thread.
    private final ExecutorService cdpWorker = Executors.newFixedThreadPool(2,
            r -> { var t = ReloadWorkers.thread(r, "torvetia-mcp-cdp"); t.setDaemon(true); return t; });
    /**
     * Cached DevTools sessions keyed by tab id. The third constructor argument true makes
     * iteration order least-recently-accessed first, so acquireCdp can evict the first key when
     * the cap of 8 is hit. Guarded by its own monitor, because both worker threads and close()
     * touch it.
     */
    private final Map<Integer, CdpSession> connections = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Newest entry at the head, oldest at the tail; guarded by synchronizing on the deque itself.
     */
    private final ArrayDeque<ActivityEntry> activity = new ArrayDeque<>(MAX_ACTIVITY);
    /**
     * Counts every recordActivity call, failures included; calls refused because of shutdown are
     * never recorded, so they are not counted.
     */
    private final AtomicInteger totalCalls = new AtomicInteger();

    /**
     * Volatile because the UI thread toggles it while worker threads read it in call() and again
     * in doEval.
     */
    private volatile boolean evalEnabled;
    /**
     * Set once by shutdown() and never cleared; call(), the worker task, acquireCdp, withCdp and
     * notifyChanged all check it.
     */
    private volatile boolean shutdown;

    BrowserMcpBridge(Handler main, Host host, Runnable onChanged) {
        // Production constructor: sessions come from openRealCdp. The four-argument form lets a
        // different CdpFactory be supplied.
        this(main, host, BrowserMcpBridge::openRealCdp, onChanged);
    }

    BrowserMcpBridge(Handler main, Host host, CdpFactory cdpFactory, Runnable onChanged) {
        this.main = main;
        this.host = host;
        this.cdpFactory = cdpFactory;
        this.onChanged = onChanged;
    }

    boolean evalEnabled() {
        return evalEnabled;
    }

    void setEvalEnabled(boolean enabled) {
        evalEnabled = enabled;
        notifyChanged();
    }

    int totalCalls() {
        return totalCalls.get();
    }

    /**
     * Returns a snapshot copy taken under the lock, newest first, so callers can iterate it while
     * workers keep adding entries.
     */
    List<ActivityEntry> recentActivity() {
        synchronized (activity) {
            return new ArrayList<>(activity);
        }
    }

    void clearActivity() {
        synchronized (activity) {
            activity.clear();
        }
        notifyChanged();
    }

    /**
     * Any failure while listing tabs, including the 5 s onMain timeout, gives an empty list
     * instead of an exception.
     */
    List<TabInfo> normalTabs() {
        try {
            return onMain(host::listNormalTabs);
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Duration is wall-clock time since startedAtMillis, clamped at 0 if the clock went backwards.
     * The stored timestamp is read a second time, so it marks when recording happened. Example:
     * started 1000, now 1350 gives took 350.
     */
    void recordActivity(String tool, String summary, boolean ok, long startedAtMillis) {
        long took = Math.max(0, System.currentTimeMillis() - startedAtMillis);
        totalCalls.incrementAndGet();
        synchronized (activity) {
            // Evict from the tail before adding at the head, so the size never goes above
            // MAX_ACTIVITY.
            if (activity.size() >= MAX_ACTIVITY) {
                activity.removeLast();
            }
            // Summaries are flattened to one line and cut to 96 chars; see trimText.
            activity.addFirst(new ActivityEntry(System.currentTimeMillis(), tool, trimText(summary, 96), ok, took));
        }
        notifyChanged();
    }

    /**
     * Resets eval permission and drops every cached session, but leaves the worker pool running,
     * so later calls still work.
     */
    void close() {
        evalEnabled = false;
        closeConnections();
        notifyChanged();
    }

    /** Closes all connections and stops the CDP worker. */
    void shutdown() {
        // Set the flag before close(), so close()'s notifyChanged stays silent and a concurrent
        // acquireCdp refuses to cache a session opened during teardown.
        shutdown = true;
        close();
        cdpWorker.shutdownNow();
    }

    /**
     * Copies and clears under the lock, then closes outside it, so a slow or failing close() never
     * blocks other threads waiting on the map. Throwables are swallowed so one bad session cannot
     * stop the rest from closing.
     */
    private void closeConnections() {
        List<CdpSession> toClose;
        synchronized (connections) {
            toClose = new ArrayList<>(connections.values());
            connections.clear();
        }
        for (CdpSession cdp : toClose) {
            try {
                cdp.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Used after the host closes a tab, so a session for a gone tab is not kept and reused.
     */
    private void closeTabConnection(int targetTabId) {
        CdpSession cdp;
        synchronized (connections) {
            cdp = connections.remove(targetTabId);
        }
        if (cdp != null) {
            try {
                cdp.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Removes the entry only when the same session object is still mapped, so a late close
     * callback or a stale-socket retry for an old session cannot evict a newer session for that
     * tab.
     */
    private void removeConnection(int tabId, CdpSession session) {
        synchronized (connections) {
            if (connections.get(tabId) == session) {
                connections.remove(tabId);
            }
        }
    }

    /**
     * Delivery is left to McpProtocol.notifyMain with the main Handler.
     */
    private void notifyChanged() {
        if (!shutdown) {
            McpProtocol.notifyMain(main, onChanged);
        }
    }

    /**
     * Null or blank input is rejected here. The trimmed text is then passed to ScriptRemote.url,
     * whose result is returned.
     */
    static String requireWebUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            throw new IllegalArgumentException("网址不能为空");
        }
        return ScriptRemote.url(raw.trim());
    }

    /**
     * Builds the JSON schema for the 12 browser tools. Schema bounds such as maxElements 1–200,
     * quality 10–100 and timeoutMs 1–20000 are enforced again by clamping in the matching do*
     * method, so out-of-range arguments are limited rather than rejected. The four basic property
     * objects are shared across several tool definitions.
     */
    static JSONArray tools() throws Exception {
        var intProp = new JSONObject().put("type", "integer");
        var numberProp = new JSONObject().put("type", "number");
        var strProp = new JSONObject().put("type", "string");
        var boolProp = new JSONObject().put("type", "boolean");
        return new JSONArray()
                .put(definition("browser_tabs", "List all open normal Chrome tabs (incognito tabs are excluded)",
                        new JSONObject(), new JSONArray()))
                .put(definition("browser_new_tab", "Open a new normal Chrome tab with an http/https URL",
                        new JSONObject().put("url", strProp).put("active", boolProp),
                        new JSONArray().put("url")))
                .put(definition("browser_activate_tab", "Switch Chrome focus to the specified normal tabId",
                        new JSONObject().put("tabId", intProp), new JSONArray().put("tabId")))
                .put(definition("browser_close_tab", "Close the specified normal tabId",
                        new JSONObject().put("tabId", intProp), new JSONArray().put("tabId")))
                .put(definition("browser_navigate", "Navigate a normal Chrome tab (defaults to active tab) to an http/https URL",
                        new JSONObject().put("url", strProp).put("tabId", intProp), new JSONArray().put("url")))
                .put(definition("browser_history", "Navigate back, forward, or reload a normal Chrome tab",
                        new JSONObject()
                                .put("action", new JSONObject().put("type", "string").put("enum", new JSONArray()
                                        .put("back").put("forward").put("reload")))
                                .put("tabId", intProp),
                        new JSONArray().put("action")))
                .put(definition("browser_snapshot", "Inspect current page metadata, text snippet, and interactive DOM elements with ref IDs (e1..eN)",
                        new JSONObject()
                                .put("tabId", intProp)
                                .put("maxElements", new JSONObject().put("type", "integer").put("minimum", 1).put("maximum", 200))
                                .put("includeText", boolProp),
                        new JSONArray()))
                .put(definition("browser_screenshot", "Capture a screenshot of the Chrome tab as an MCP image",
                        new JSONObject()
                                .put("tabId", intProp)
                                .put("format", new JSONObject().put("type", "string").put("enum", new JSONArray().put("jpeg").put("png")))
                                .put("quality", new JSONObject().put("type", "integer").put("minimum", 10).put("maximum", 100))
                                .put("fullPage", boolProp),
                        new JSONArray()))
                .put(definition("browser_click", "Click a page element by snapshot ref, CSS selector, or viewport coordinates (x, y)",
                        new JSONObject()
                                .put("tabId", intProp).put("ref", strProp).put("selector", strProp)
                                .put("x", numberProp).put("y", numberProp),
                        new JSONArray()))
                .put(definition("browser_type", "Focus an optional ref/selector, optionally clear it, type text, and optionally press Enter",
                        new JSONObject()
                                .put("tabId", intProp).put("text", strProp).put("ref", strProp).put("selector", strProp)
                                .put("clear", boolProp).put("submit", boolProp),
                        new JSONArray().put("text")))
                .put(definition("browser_scroll", "Scroll the page or bring a ref/selector element into view",
                        new JSONObject()
                                .put("tabId", intProp)
                                .put("direction", new JSONObject().put("type", "string").put("enum", new JSONArray()
                                        .put("down").put("up").put("top").put("bottom")))
                                .put("amount", intProp).put("x", intProp).put("y", intProp)
                                .put("ref", strProp).put("selector", strProp),
                        new JSONArray()))
                .put(definition("browser_eval",
                        "Execute JavaScript inside the page (requires the browser_eval toggle in torvetia MCP settings)",
                        new JSONObject()
                                .put("tabId", intProp).put("expression", strProp)
                                .put("awaitPromise", boolProp)
                                .put("timeoutMs", new JSONObject().put("type", "integer").put("minimum", 1).put("maximum", 20000)),
                        new JSONArray().put("expression")));
    }

    private static JSONObject definition(String name, String description, JSONObject properties, JSONArray required)
            throws Exception {
        return McpProtocol.toolDefinition(name, description, properties, required);
    }

    /**
     * Run a browser tool and deliver a pre-built MCP result. {@code onDone} may be called on the worker thread.
     */
    void call(String tool, JSONObject args, Consumer<JSONObject> onDone) {
        long started = System.currentTimeMillis();
        // Refused calls are not recorded as activity.
        if (shutdown) {
            onDone.accept(textResult("MCP 已关闭", true));
            return;
        }
        // Checked early so no worker slot or DevTools connection is used when eval is off; doEval
        // checks again because the toggle can change while the task waits in the queue.
        if ("browser_eval".equals(tool) && !evalEnabled) {
            recordActivity(tool, "未开启 JS 执行权限", false, started);
            onDone.accept(textResult("请在 torvetia → MCP 设置中开启「允许执行页面 JS (browser_eval)」", true));
            return;
        }
        try {
            switch (tool) {
                case "browser_tabs" -> {
                    var tabs = onMain(host::listNormalTabs);
                    var payload = tabsPayload(tabs);
                    recordActivity(tool, payload.optInt("count") + " 个普通标签页", true, started);
                    onDone.accept(textResult(payload, false));
                    return;
                }
                case "browser_new_tab" -> {
                    String url = requireWebUrl(args.optString("url", ""));
                    // active defaults to true when the key is absent; a non-boolean value also
                    // reads as true through optBoolean's default.
                    boolean active = !args.has("active") || args.optBoolean("active", true);
                    var tab = onMain(() -> host.openTab(url, active));
                    recordActivity(tool, "新建 #" + tab.tabId + " " + hostOf(url), true, started);
                    onDone.accept(textResult(tabJson(tab), false));
                    return;
                }
                case "browser_activate_tab" -> {
                    int targetTabId = requireTabIdArg(args);
                    // Validation and the action run in one main-thread task, so the tab cannot
                    // change between the isNormalTab check and activateTab.
                    onMain(() -> {
                        if (!host.isNormalTab(targetTabId)) {
                            throw new IllegalArgumentException("标签页不存在或为无痕模式");
                        }
                        host.activateTab(targetTabId);
                        return null;
                    });
                    recordActivity(tool, "切换到标签页 #" + targetTabId, true, started);
                    onDone.accept(textResult(new JSONObject().put("activated", true).put("tabId", targetTabId), false));
                    return;
                }
                case "browser_close_tab" -> {
                    int targetTabId = requireTabIdArg(args);
                    onMain(() -> {
                        if (!host.isNormalTab(targetTabId)) {
                            throw new IllegalArgumentException("标签页不存在或为无痕模式");
                        }
                        host.closeTab(targetTabId);
                        return null;
                    });
                    // Runs only after the host close succeeded; a failing close throws before
                    // this, and the cached session is left in place.
                    closeTabConnection(targetTabId);
                    recordActivity(tool, "关闭标签页 #" + targetTabId, true, started);
                    onDone.accept(textResult(new JSONObject().put("closed", true).put("tabId", targetTabId), false));
                    return;
                }
                // These cases deliberately do nothing, so control reaches the cdpWorker.execute
                // below; every other case returns.
                case "browser_navigate", "browser_history", "browser_snapshot", "browser_screenshot",
                        "browser_click", "browser_type", "browser_scroll", "browser_eval" -> {
                    /* CDP-driven tools run below on the worker */
                }
                default -> {
                    recordActivity(tool, "未知工具", false, started);
                    onDone.accept(textResult("未知的浏览器工具：" + tool, true));
                    return;
                }
            }

            // If the pool was already shut down, execute throws RejectedExecutionException, and
            // the outer catch reports it as an error result.
            cdpWorker.execute(() -> {
                try {
                    // Checked again because shutdown may have happened while the task was queued.
                    if (shutdown) {
                        onDone.accept(textResult("MCP 已关闭", true));
                        return;
                    }
                    // Resolving the tab runs inside the worker, so the thread that called call()
                    // never waits on the main thread for CDP tools.
                    int targetTabId = resolveTargetTabId(args);
                    var outcome = withCdp(targetTabId, cdp -> executeCdpTool(tool, targetTabId, args, cdp));
                    recordActivity(tool, outcome.summary, true, started);
                    onDone.accept(outcome.mcpResult);
                } catch (Exception e) {
                    // Exceptions without a message get a generic text, so the activity summary and
                    // the result are never null.
                    String msg = e.getMessage() == null ? "浏览器控制失败" : e.getMessage();
                    recordActivity(tool, msg, false, started);
                    onDone.accept(textResult(msg, true));
                }
            });
        } catch (Exception e) {
            String msg = e.getMessage() == null ? "浏览器操作失败" : e.getMessage();
            recordActivity(tool, msg, false, started);
            onDone.accept(textResult(msg, true));
        }
    }

    /** Retry once when a cached Chrome DevTools socket has gone stale. */
    private Outcome withCdp(int targetTabId, CdpTask task) throws Exception {
        for (int attempt = 0; attempt < 2; attempt++) {
            CdpSession cdp = acquireCdp(targetTabId);
            try {
                return task.run(cdp);
            } catch (IOException e) {
                removeConnection(targetTabId, cdp);
                try {
                    cdp.close();
                } catch (Throwable ignored) {
                }
                if (attempt == 1 || shutdown) {
                    throw e;
                }
            }
        }
        throw new IOException("Chrome 调试连接不可用");
    }

    /**
     * Returns a live cached session for the tab, or opens one. Opening runs outside the lock,
     * because it does blocking I/O and both worker threads may race here for the same tab. The
     * result is published after a second check under the lock.
     */
    private CdpSession acquireCdp(int targetTabId) throws Exception {
        synchronized (connections) {
            CdpSession cached = connections.get(targetTabId);
            // The get also refreshes this tab's position in the access-ordered map, so active tabs
            // are less likely to be evicted.
            if (cached != null && !cached.isClosed()) {
                return cached;
            }
            if (cached != null) {
                connections.remove(targetTabId);
            }
        }
        // The close callback needs the session it belongs to, but the session does not exist until
        // open returns, so it is handed over through this one-slot array. A callback that fires
        // before assignment sees null and does nothing.
        CdpSession[] holder = new CdpSession[1];
        CdpSession cdp = cdpFactory.open(targetTabId, reason -> {
            CdpSession created = holder[0];
            if (created != null) {
                removeConnection(targetTabId, created);
            }
        });
        holder[0] = cdp;
        // Enable domains used below.
        try {
            cdp.command("Page.enable", new JSONObject());
            cdp.command("Runtime.enable", new JSONObject());
        } catch (Exception e) {
            try {
                cdp.close();
            } catch (Throwable ignored) {
            }
            throw e;
        }
        CdpSession evicted = null;
        CdpSession reused;
        boolean closeLocal = false;
        synchronized (connections) {
            // Shutdown raced with opening: mark the new session for closing and throw below
            // instead of caching it.
            if (shutdown) {
                closeLocal = true;
                reused = cdp;
            } else {
                CdpSession cached = connections.get(targetTabId);
                // Another worker cached a live session for this tab meanwhile; use that one and
                // close ours, so each tab keeps only one cached session.
                if (cached != null && !cached.isClosed()) {
                    reused = cached;
                    closeLocal = true;
                } else {
                    // Cap of 8 sessions: the first key in access order is the least recently used
                    // tab. Example: with tabs 3, 5, 9 accessed in that order and five more after
                    // them, tab 3 is evicted.
                    if (connections.size() >= 8) {
                        var it = connections.keySet().iterator();
                        Integer oldest = it.next();
                        evicted = connections.remove(oldest);
                    }
                    connections.put(targetTabId, cdp);
                    reused = cdp;
                }
            }
        }
        // Evicted and discarded sessions are closed after leaving the lock, for the same reason as
        // in closeConnections.
        if (evicted != null) {
            try {
                evicted.close();
            } catch (Throwable ignored) {
            }
        }
        if (closeLocal) {
            try {
                cdp.close();
            } catch (Throwable ignored) {
            }
            if (shutdown) {
                throw new IOException("MCP 已关闭");
            }
        }
        return reused;
    }

    /**
     * Maps a CDP tool name to its handler; the default only fires if call() and this switch stop
     * listing the same tools.
     */
    private Outcome executeCdpTool(String tool, int targetTabId, JSONObject args, CdpSession cdp) throws Exception {
        return switch (tool) {
            case "browser_navigate" -> doNavigate(targetTabId, args, cdp);
            case "browser_history" -> doHistory(targetTabId, args, cdp);
            case "browser_snapshot" -> doSnapshot(targetTabId, args, cdp);
            case "browser_screenshot" -> doScreenshot(targetTabId, args, cdp);
            case "browser_click" -> doClick(targetTabId, args, cdp);
            case "browser_type" -> doType(targetTabId, args, cdp);
            case "browser_scroll" -> doScroll(targetTabId, args, cdp);
            case "browser_eval" -> doEval(targetTabId, args, cdp);
            default -> throw new IllegalArgumentException("未知的浏览器工具：" + tool);
        };
    }

    /**
     * A non-empty errorText from Page.navigate means the load failed even though the command
     * itself succeeded.
     */
    private Outcome doNavigate(int targetTabId, JSONObject args, CdpSession cdp) throws Exception {
        String url = requireWebUrl(args.optString("url", ""));
        JSONObject nav = cdp.command("Page.navigate", new JSONObject().put("url", url));
        if (!nav.optString("errorText").isEmpty()) {
            throw new IllegalStateException("页面加载失败：" + nav.optString("errorText"));
        }
        // Waits at most 2.5 s for the new document. The wait never throws on timeout, so the state
        // read next may still belong to a loading page; readyState is included so the client can
        // see that.
        waitForDocumentSettle(cdp, 2500);
        JSONObject page = evalJson(cdp, "({url: location.href, title: document.title, readyState: document.readyState})", 3000);
        page.put("tabId", targetTabId);
        if (nav.has("frameId")) {
            page.put("frameId", nav.optString("frameId"));
        }
        // The summary uses the host of the URL the page reports, falling back to the requested URL
        // when none came back.
        return new Outcome(textResult(page, false), "#" + targetTabId + " → " + hostOf(page.optString("url", url)));
    }

    private Outcome doHistory(int targetTabId, JSONObject args, CdpSession cdp) throws Exception {
        String action = args.optString("action", "");
        if ("reload".equals(action)) {
            cdp.command("Page.reload", new JSONObject());
            waitForDocumentSettle(cdp, 2000);
        } else if ("back".equals(action) || "forward".equals(action)) {
            // Back and forward move one step through Page.getNavigationHistory. Example:
            // currentIndex 2 with 3 entries gives back → index 1; forward → index 3, which is past
            // the end and is rejected.
            JSONObject history = cdp.command("Page.getNavigationHistory", new JSONObject());
            int currentIndex = history.getInt("currentIndex");
            int targetIndex = currentIndex + ("back".equals(action) ? -1 : 1);
            JSONArray entries = history.getJSONArray("entries");
            if (targetIndex < 0 || targetIndex >= entries.length()) {
                throw new IllegalStateException("back".equals(action) ? "没有可后退的页面" : "没有可前进的页面");
            }
            int entryId = entries.getJSONObject(targetIndex).getInt("id");
            cdp.command("Page.navigateToHistoryEntry", new JSONObject().put("entryId", entryId));
            waitForDocumentSettle(cdp, 2000);
        } else {
            throw new IllegalArgumentException("action 必须是 back、forward 或 reload");
        }
        // The page state is read after the wait for all three actions, so url and title show where
        // the tab ended up.
        JSONObject page = evalJson(cdp, "({url: location.href, title: document.title, readyState: document.readyState})", 3000);
        page.put("tabId", targetTabId).put("action", action);
        return new Outcome(textResult(page, false), "#" + targetTabId + " " + action);
    }

    private Outcome doSnapshot(int targetTabId, JSONObject args, CdpSession cdp) throws Exception {
        // Clamped to 1..200, default 80. Example: 500 becomes 200 and 0 becomes 1.
        int maxElements = Math.max(1, Math.min(200, args.optInt("maxElements", 80)));
        // includeText defaults to true when the key is absent.
        boolean includeText = !args.has("includeText") || args.optBoolean("includeText", true);
        // Calls snapshot on the bundled page script with the two values written into the
        // JavaScript source; both are an int and a boolean, so no quoting is needed.
        String js = browserCall("snapshot(" + maxElements + "," + includeText + ")");
        JSONObject snap = evalJson(cdp, js, 6000);
        snap.put("tabId", targetTabId);
        // The element count is only for the activity summary; a snapshot without an elements array
        // counts as 0.
        int count = snap.has("elements") ? snap.getJSONArray("elements").length() : 0;
        return new Outcome(textResult(snap, false), "#" + targetTabId + " " + count + " 个元素");
    }

    private Outcome doScreenshot(int targetTabId, JSONObject args, CdpSession cdp) throws Exception {
        String format = args.optString("format", "jpeg").toLowerCase(Locale.ROOT);
        if (!"jpeg".equals(format) && !"png".equals(format)) {
            throw new IllegalArgumentException("format 必须是 jpeg 或 png");
        }
        // Clamped to 10..100, default 75, and only sent for jpeg, because the quality parameter
        // applies only to that format.
        int quality = Math.max(10, Math.min(100, args.optInt("quality", 75)));
        boolean fullPage = args.optBoolean("fullPage", false);
        JSONObject params = new JSONObject().put("format", format);
        if ("jpeg".equals(format)) {
            params.put("quality", quality);
        }
        // Full-page capture clips to the document's content size at scale 1 with
        // captureBeyondViewport. cssContentSize is used first and contentSize is the fallback.
        if (fullPage) {
            JSONObject metrics = cdp.command("Page.getLayoutMetrics", new JSONObject());
            JSONObject size = metrics.optJSONObject("cssContentSize");
            if (size == null) {
                size = metrics.getJSONObject("contentSize");
            }
            params.put("captureBeyondViewport", true);
            params.put("clip", new JSONObject().put("x", 0).put("y", 0)
                    .put("width", size.getDouble("width")).put("height", size.getDouble("height")).put("scale", 1));
        }
        JSONObject shot = cdp.command("Page.captureScreenshot", params);
        String data = shot.optString("data");
        if (data.isEmpty()) {
            throw new IllegalStateException("截图数据为空");
        }
        // Compared with the base64 length, so the limit is on encoded size. Example: a 7 MB string
        // is rejected with advice to switch off fullPage or lower the jpeg quality.
        if (data.length() > MAX_SCREENSHOT_BASE64) {
            throw new IllegalStateException("截图过大，请关闭 fullPage 或改用 jpeg 较低画质");
        }
        String mime = "png".equals(format) ? "image/png" : "image/jpeg";
        var meta = new JSONObject().put("tabId", targetTabId).put("format", format).put("fullPage", fullPage)
                .put("base64Bytes", data.length());
        // Builds the MCP result by hand, because textResult cannot carry images: an image item and
        // then a text item with metadata.
        var content = new JSONArray()
                .put(new JSONObject().put("type", "image").put("data", data).put("mimeType", mime))
                .put(new JSONObject().put("type", "text").put("text", meta.toString()));
        return new Outcome(new JSONObject().put("content", content).put("isError", false),
                "#" + targetTabId + " " + format.toUpperCase(Locale.ROOT) + " (" + data.length() / 1024 + " KiB)");
    }

    private Outcome doClick(int targetTabId, JSONObject args, CdpSession cdp) throws Exception {
        String ref = args.optString("ref", "");
        String selector = args.optString("selector", "");
        double x;
        double y;
        String label = "";
        String tag = "";
        // A ref or selector takes precedence over coordinates; the element's centre is found by
        // the page script, and coordinates are used only when neither is given.
        if (!ref.isEmpty() || !selector.isEmpty()) {
            JSONObject located = locateElement(cdp, ref, selector);
            x = located.getDouble("x");
            y = located.getDouble("y");
            tag = located.optString("tag");
            label = located.optString("text");
        } else if (args.has("x") && args.has("y")) {
            x = args.getDouble("x");
            y = args.getDouble("y");
        } else {
            throw new IllegalArgumentException("请提供 ref、selector 或坐标 x/y");
        }
        // The click is synthesized as real mouse input at viewport coordinates, so it lands on
        // whatever element is on top at that point.
        dispatchTap(cdp, x, y);
        JSONObject after = evalJson(cdp, "({url: location.href, title: document.title})", 3000);
        JSONObject result = new JSONObject().put("clicked", true).put("tabId", targetTabId)
                .put("x", Math.round(x)).put("y", Math.round(y))
                .put("url", after.optString("url")).put("title", after.optString("title"));
        if (!tag.isEmpty()) {
            result.put("tag", tag);
        }
        if (!label.isEmpty()) {
            result.put("text", label);
        }
        // The summary shows the ref when one was given, and coordinates otherwise, including for
        // selector clicks.
        return new Outcome(textResult(result, false),
                (!ref.isEmpty() ? "#" + targetTabId + " " + ref : "#" + targetTabId + " (" + Math.round(x) + "," + Math.round(y) + ")"));
    }

    private Outcome doType(int targetTabId, JSONObject args, CdpSession cdp) throws Exception {
        // getString throws when text is missing; the 32 * 1024 = 32768 char limit follows.
        String text = args.getString("text");
        if (text.length() > 32 * 1024) {
            throw new IllegalArgumentException("输入文本超过 32k 字符");
        }
        String ref = args.optString("ref", "");
        String selector = args.optString("selector", "");
        boolean clear = args.optBoolean("clear", false);
        boolean submit = args.optBoolean("submit", false);
        // With a target, tap it first so it takes focus, then let the page script prepare it,
        // clearing it when requested. Without a target, clear only empties whatever element is
        // already focused.
        if (!ref.isEmpty() || !selector.isEmpty()) {
            JSONObject located = locateElement(cdp, ref, selector);
            dispatchTap(cdp, located.getDouble("x"), located.getDouble("y"));
            String prep = browserCall("prepInput(" + JSONObject.quote(ref) + "," + JSONObject.quote(selector) + ","
                    + clear + ")");
            evalRaw(cdp, prep, false, 3000);
        } else if (clear) {
            evalRaw(cdp, browserCall("clearActive()"), false, 3000);
        }
        // insertText types into the focused element as a single input, without per-key events.
        cdp.command("Input.insertText", new JSONObject().put("text", text));
        // Enter is sent as a rawKeyDown then keyUp pair with virtual key code 13; the order
        // matches a real key press.
        if (submit) {
            JSONObject down = new JSONObject().put("type", "rawKeyDown").put("key", "Enter").put("code", "Enter")
                    .put("windowsVirtualKeyCode", 13).put("nativeVirtualKeyCode", 13);
            JSONObject up = new JSONObject().put("type", "keyUp").put("key", "Enter").put("code", "Enter")
                    .put("windowsVirtualKeyCode", 13).put("nativeVirtualKeyCode", 13);
            cdp.command("Input.dispatchKeyEvent", down);
            cdp.command("Input.dispatchKeyEvent", up);
        }
        var result = new JSONObject().put("typed", true).put("tabId", targetTabId)
                .put("length", text.length()).put("submitted", submit);
        return new Outcome(textResult(result, false), "#" + targetTabId + " 输入 " + text.length() + " 字");
    }

    private Outcome doScroll(int targetTabId, JSONObject args, CdpSession cdp) throws Exception {
        String ref = args.optString("ref", "");
        String selector = args.optString("selector", "");
        String js;
        // Priority: ref/selector scroll into view, then x/y offsets (a missing axis counts as 0),
        // then direction with default down and amount default 0.
        if (!ref.isEmpty() || !selector.isEmpty()) {
            js = browserCall("scrollToTarget(" + JSONObject.quote(ref) + "," + JSONObject.quote(selector) + ")");
        } else if (args.has("x") || args.has("y")) {
            js = browserCall("scrollBy(" + args.optInt("x", 0) + "," + args.optInt("y", 0) + ")");
        } else {
            String direction = args.optString("direction", "down");
            int amount = args.optInt("amount", 0);
            // The direction string is quoted with JSONObject.quote, so caller text is passed as a
            // JavaScript string literal.
            js = browserCall("scrollDirection(" + JSONObject.quote(direction) + "," + amount + ")");
        }
        JSONObject pos = evalJson(cdp, js, 3000);
        pos.put("tabId", targetTabId);
        // The summary reads scrollY from the position object the page script returns; a missing
        // value shows as 0.
        return new Outcome(textResult(pos, false), "#" + targetTabId + " y=" + pos.optInt("scrollY"));
    }

    private Outcome doEval(int targetTabId, JSONObject args, CdpSession cdp) throws Exception {
        // Checked again here because evalEnabled can be switched off after call() queued the task.
        if (!evalEnabled) {
            throw new IllegalStateException("请在 torvetia → MCP 设置中开启「允许执行页面 JS (browser_eval)」");
        }
        String expression = args.getString("expression");
        if (expression.trim().isEmpty()) {
            throw new IllegalArgumentException("expression 不能为空");
        }
        if (expression.length() > MAX_EVAL_CHARS) {
            throw new IllegalArgumentException("JS 表达式超过 64k 字符");
        }
        // Clamped to 1..20000 ms, default 10000; awaitPromise defaults to true when absent.
        int timeoutMs = Math.max(1, Math.min(20000, args.optInt("timeoutMs", 10_000)));
        boolean await = !args.has("awaitPromise") || args.optBoolean("awaitPromise", true);
        JSONObject response = evalRaw(cdp, expression, await, timeoutMs);
        JSONObject remote = response.optJSONObject("result");
        // Picks the value in order: value, then description, then type, then "undefined".
        // Non-serializable results such as DOM nodes come back without value, so their description
        // is shown. A response with no result object gives JSON null.
        Object value = remote != null && remote.has("value") ? remote.get("value")
                : remote != null ? remote.optString("description", remote.optString("type", "undefined")) : JSONObject.NULL;
        // The value is wrapped in an array so that strings are measured in quoted JSON form; this
        // length is checked against MAX_RESULT_CHARS and shown in the summary.
        String rendered = new JSONArray().put(value == null ? JSONObject.NULL : value).toString();
        if (rendered.length() > MAX_RESULT_CHARS) {
            throw new IllegalStateException("JS 返回结果超过 256k 字符，请在表达式中截断或摘要");
        }
        var result = new JSONObject().put("tabId", targetTabId).put("result", value == null ? JSONObject.NULL : value);
        return new Outcome(textResult(result, false), "#" + targetTabId + " eval (" + rendered.length() + " chars)");
    }

    /**
     * Resolves a ref or selector through the page script; the returned object must supply x and y
     * viewport coordinates and may carry tag and text.
     */
    private JSONObject locateElement(CdpSession cdp, String ref, String selector) throws Exception {
        String js = browserCall("locate(" + JSONObject.quote(ref) + "," + JSONObject.quote(selector) + ")");
        return evalJson(cdp, js, 4000);
    }

    /**
     * Move, press and release with clickCount 1 at the same point, in that order, so the page sees
     * a complete single left click.
     */
    private static void dispatchTap(CdpSession cdp, double x, double y) throws Exception {
        cdp.command("Input.dispatchMouseEvent", new JSONObject().put("type", "mouseMoved").put("x", x).put("y", y));
        cdp.command("Input.dispatchMouseEvent", new JSONObject().put("type", "mousePressed").put("x", x).put("y", y)
                .put("button", "left").put("clickCount", 1));
        cdp.command("Input.dispatchMouseEvent", new JSONObject().put("type", "mouseReleased").put("x", x).put("y", y)
                .put("button", "left").put("clickCount", 1));
    }

    /**
     * Best effort only: it never throws, and returns after the deadline whatever the state. The
     * first 200 ms pause lets the navigation start before polling, so the old document's
     * readyState is not read. After that it polls every 150 ms until interactive or complete. Each
     * poll may take up to 1.5 s, so the total wait can run past timeoutMs.
     */
    private static void waitForDocumentSettle(CdpSession cdp, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            Thread.sleep(200);
            while (System.currentTimeMillis() < deadline) {
                JSONObject ready = evalRaw(cdp, "document.readyState", false, 1500);
                String state = ready.optJSONObject("result") == null ? "" :
                        ready.optJSONObject("result").optString("value");
                if ("interactive".equals(state) || "complete".equals(state)) {
                    return;
                }
                Thread.sleep(150);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker thread can still see it, for example
            // during shutdownNow.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // Best-effort settle only.
        }
    }

    /** Evaluate an expression whose result must be a JSON object. */
    private static JSONObject evalJson(CdpSession cdp, String expression, int timeoutMs) throws Exception {
        // Promises are not awaited here, so the expression must produce the object synchronously.
        JSONObject response = evalRaw(cdp, expression, false, timeoutMs);
        Object value = response.getJSONObject("result").opt("value");
        if (!(value instanceof JSONObject object)) {
            throw new IllegalStateException("页面状态返回格式无效");
        }
        return object;
    }

    /**
     * returnByValue makes Chrome serialize the result into JSON instead of returning an object
     * handle. userGesture marks the evaluation as user-initiated.
     */
    private static JSONObject evalRaw(CdpSession cdp, String expression, boolean awaitPromise, int timeoutMs) throws Exception {
        JSONObject params = new JSONObject()
                .put("expression", expression)
                .put("returnByValue", true)
                .put("awaitPromise", awaitPromise)
                .put("userGesture", true)
                .put("timeout", timeoutMs);
        JSONObject response = cdp.command("Runtime.evaluate", params);
        // A page-side exception becomes a Java exception. The message prefers the exception's
        // description, then its value, then the details text, and is cut to 400 chars.
        if (response.has("exceptionDetails")) {
            JSONObject details = response.getJSONObject("exceptionDetails");
            var exception = details.optJSONObject("exception");
            String message = exception != null ? exception.optString("description", exception.optString("value", details.optString("text")))
                    : details.optString("text", "脚本执行异常");
            throw new IllegalStateException(trimText(message, 400));
        }
        return response;
    }

    /**
     * Runs on the main thread. An explicit tabId must be a normal tab; otherwise the active tab is
     * used, then the first listed tab; an empty list is an error.
     */
    private int resolveTargetTabId(JSONObject args) throws Exception {
        return onMain(() -> {
            if (args.has("tabId") && !args.isNull("tabId")) {
                int id = args.getInt("tabId");
                if (!host.isNormalTab(id)) {
                    throw new IllegalArgumentException("指定标签页不存在或为无痕模式");
                }
                return id;
            }
            var tabs = host.listNormalTabs();
            for (var tab : tabs) {
                if (tab.active()) {
                    return tab.tabId();
                }
            }
            if (tabs.isEmpty()) {
                throw new IllegalStateException("Chrome 中没有可控制的普通标签页");
            }
            return tabs.get(0).tabId();
        });
    }

    /**
     * getInt still throws when tabId is present but not numeric.
     */
    private static int requireTabIdArg(JSONObject args) throws Exception {
        if (!args.has("tabId") || args.isNull("tabId")) {
            throw new IllegalArgumentException("缺少 tabId 参数");
        }
        return args.getInt("tabId");
    }

    /**
     * Loads mcp-browser.js from the classpath next to this class once, decodes it as UTF-8, and
     * caches it in a volatile static. Two threads loading at the same time just both read it, and
     * the later write stores the same text.
     */
    private static String browserJs() throws IOException {
        String cached = cachedBrowserJs;
        if (cached != null) {
            return cached;
        }
        try (InputStream in = BrowserMcpBridge.class.getResourceAsStream("mcp-browser.js")) {
            if (in == null) {
                throw new IOException("缺少 mcp-browser.js 资源");
            }
            var out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }
            return cachedBrowserJs = out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Wraps the script in parentheses and calls a method on it. Example: snapshot(80,true) becomes
     * "(<script>).snapshot(80,true)", so the resource must be a single expression that evaluates
     * to an object with these methods.
     */
    private static String browserCall(String call) throws IOException {
        return "(" + browserJs() + ")." + call;
    }

    private static volatile String cachedBrowserJs;

    /**
     * Runs inline when there is no Handler or when already on its looper thread, which also avoids
     * waiting on itself. Otherwise posts the task and waits up to 5 s. A TimeoutException then
     * escapes while the posted task may still run later. An Exception or Error thrown by the task
     * is rethrown as is; any other Throwable is wrapped.
     */
    private <T> T onMain(Callable<T> action) throws Exception {
        if (main == null || main.getLooper().getThread() == Thread.currentThread()) {
            return action.call();
        }
        var future = new CompletableFuture<T>();
        // Handler.post returns false when the looper is quitting, so the failure shows up at once
        // instead of after the 5 s timeout.
        if (!main.post(() -> {
            try {
                future.complete(action.call());
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        })) {
            throw new IllegalStateException("Chrome 主线程已停止");
        }
        try {
            return future.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        }
    }

    /**
     * activeTabId stays -1 when no tab is active; if several report active, the last one in the
     * list wins.
     */
    private static JSONObject tabsPayload(List<TabInfo> tabs) throws Exception {
        JSONArray arr = new JSONArray();
        int activeTabId = -1;
        for (TabInfo tab : tabs) {
            if (tab.active()) {
                activeTabId = tab.tabId();
            }
            arr.put(tabJson(tab));
        }
        return new JSONObject().put("activeTabId", activeTabId).put("count", tabs.size()).put("tabs", arr);
    }

    private static JSONObject tabJson(TabInfo tab) throws Exception {
        return new JSONObject()
                .put("tabId", tab.tabId()).put("index", tab.index()).put("active", tab.active())
                .put("title", tab.title()).put("url", tab.url());
    }

    /**
     * Strings pass through as they are; other payloads such as JSONObject use their toString.
     * Checked exceptions from McpProtocol are wrapped, so callers need no try block.
     */
    static JSONObject textResult(Object payload, boolean isError) {
        try {
            String text = payload instanceof String s ? s : String.valueOf(payload);
            return McpProtocol.textResult(text, isError);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hostOf(String url) {
        try {
            String h = URI.create(url).getHost();
            return h == null || h.isEmpty() ? trimText(url, 32) : h;
        } catch (Exception ignored) {
            return trimText(url, 32);
        }
    }

    /**
     * Null becomes "". Line breaks become spaces. Text longer than max keeps max - 1 chars plus an
     * ellipsis, so the result is at most max chars. Example: 100 chars with max 96 gives 95 chars
     * plus "…".
     */
    private static String trimText(String text, int max) {
        if (text == null) {
            return "";
        }
        String single = text.replace('\n', ' ').replace('\r', ' ').trim();
        return single.length() <= max ? single : single.substring(0, max - 1) + "…";
    }

    /**
     * Main-thread side of Chrome's tab model, always reached through onMain. Only normal tabs are
     * meant to be visible through it.
     */
    interface Host {
        List<TabInfo> listNormalTabs() throws Exception;

        TabInfo openTab(String url, boolean active) throws Exception;

        void activateTab(int tabId) throws Exception;

        void closeTab(int tabId) throws Exception;

        boolean isNormalTab(int tabId) throws Exception;
    }

    /**
     * One DevTools connection to a tab; command returns the protocol's result object, and withCdp
     * treats an IOException from it as a stale socket.
     */
    interface CdpSession {
        JSONObject command(String method, JSONObject params) throws Exception;

        boolean isClosed();

        void close();
    }

    /**
     * onClosed lets the session report its own closing, so acquireCdp can drop it from the cache.
     */
    interface CdpFactory {
        CdpSession open(int targetTabId, Consumer<String> onClosed) throws Exception;
    }

    /**
     * Adapts a ScriptDevTools connection to CdpSession. A no-op consumer goes in as the second
     * constructor argument, and onClosed is passed through unchanged.
     */
    private static CdpSession openRealCdp(int targetTabId, Consumer<String> onClosed) throws Exception {
        var devtools = new ScriptDevTools(targetTabId, ignored -> {
        }, onClosed);
        return new CdpSession() {
            @Override
            public JSONObject command(String method, JSONObject params) throws Exception {
                return devtools.command(method, params);
            }

            @Override
            public boolean isClosed() {
                return devtools.isClosed();
            }

            @Override
            public void close() {
                devtools.close();
            }
        };
    }

    @FunctionalInterface
    private interface CdpTask {
        Outcome run(CdpSession cdp) throws Exception;
    }

    /**
     * mcpResult goes to onDone and summary goes to the activity log.
     */
    private record Outcome(JSONObject mcpResult, String summary) {
    }

    /**
     * index is the tab's position as reported by the host; tabJson copies all five fields into
     * JSON unchanged.
     */
    record TabInfo(int tabId, int index, boolean active, String title, String url) {
    }

    /**
     * timeMs is the wall-clock time when the entry was recorded; durationMs is the clamped time
     * since the call started.
     */
    record ActivityEntry(long timeMs, String tool, String summary, boolean ok, long durationMs) {
    }
}
