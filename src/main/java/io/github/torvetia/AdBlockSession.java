/*
 * Intercepts one browser tab's network traffic over a DevTools protocol connection and decides,
 * for each paused request, whether to allow, block, rewrite or modify it, using a supplied
 * ad-block engine and configuration. connect() enables the Page, Network and Runtime domains,
 * registers an anchor script and loads the frame tree. It then builds the root FrameTarget and an
 * AdBlockFrameTargets helper for child iframes and workers, and finally turns on Fetch
 * interception. Protocol events are queued onto a single-threaded scheduler through dispatch, so
 * event, decide, request timeouts and match callbacks all run as tasks on that one thread. Each
 * paused request becomes a Pending entry with a 1200 ms fail-open timeout, and decide sends its
 * Fetch command and logs the outcome. close() marks the session closed, releases pending entries,
 * tears down targets and then shuts the scheduler down.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * close() returns at once and finishes teardown asynchronously; terminated() and awaitClosed()
 * report when the scheduler thread has actually stopped.
 */
final class AdBlockSession implements AutoCloseable {
/**
 * Used to open the ScriptDevTools connection, and as the fallback target id until
 * Target.getTargetInfo answers.
 */
final int tabId;
/**
 * Both suppliers are read again at each use; request matching compares the supplied objects by
 * identity to notice that the engine or configuration was swapped mid-match.
 */
private final Supplier<AdBlockEngine> engine;
private final Supplier<JSONObject> configuration;
private final ModuleLog log;
/**
 * Receives one completed(outcome) per confirmed request and per blocked popup.
 */
private final AdBlockCounts.Tab counts;
private final AdBlockPageLog pageLog; private final AdBlockCosmetics.RuleSaver saver;
/**
 * testRoot is null in normal use; when set, testScope decides which top URLs count as the test
 * page instead of ScriptTestServer.reserved.
 */
private final String testRoot;
private final Predicate<String> testScope;
/**
 * One daemon thread runs every dispatched task and every scheduled timeout in submission order,
 * which is what lets the maps below go without locks.
 */
private final ScheduledExecutorService loop =
        Executors.newSingleThreadScheduledExecutor(r -> { var t = ReloadWorkers.thread(r, "Adblock-page"); t.setDaemon(true); return t; });
/**
 * Frame tree of the top-level target; also the parent tree for first-level iframe targets and the
 * source of topUrl and documentId.
 */
private final AdBlockFrames rootFrames = new AdBlockFrames();
/**
 * These three are volatile because connect(), close() and the status getters read them from
 * threads other than the loop.
 */
private volatile ScriptDevTools cdp;
private volatile FrameTarget rootTarget;
private volatile AdBlockFrameTargets frameTargets;
/**
 * Last enable/disable state sent to frameTargets; tick() compares it with the configuration and
 * only calls enable or disable when the two differ.
 */
private boolean frameAttachEnabled;
/**
 * Keyed by session plus request id because child sessions reuse request ids independently of the
 * root session.
 */
private final Map<RequestKey, Pending> pending = new HashMap<>();
/**
 * Random 32-hex-character key for this tab's NativeDevToolsBridge root registration; it is also
 * embedded in the anchor script source.
 */
private final String inheritSecret = UUID.randomUUID().toString().replace("-", "");
/**
 * Query parameter name chosen per session: the fixed prefix plus 12 random hex characters, so a
 * bypass link only parses under the session that made it.
 */
private final String strictBypassParam =
        "__cpab_allow_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
/**
 * strictBypass maps a lower-cased site to an expiry in epoch millis; pendingBypassTokens keeps
 * insertion order so the oldest token is evicted first.
 */
private final Map<String, Long> strictBypass = new HashMap<>(); private final Map<String, BypassNonce> pendingBypassTokens = new LinkedHashMap<>();
/**
 * Key is "session:networkId"; each value holds the modifier set and the final decision, and is
 * consumed once the matching response stage pauses.
 */
private final Map<String, JSONObject> responseModifiers = new LinkedHashMap<>();
/**
 * A JavaScript comment carrying the secret followed by a no-op expression, so the anchor can be
 * recognised by its source without affecting the page.
 */
private String anchorSource() { return "/*cp:" + inheritSecret + "*/void 0"; }
/**
 * Page targets opened by this tab whose URL has not yet been checked; capped at 64 with the oldest
 * dropped.
 */
private final Set<String> openedPopups = new LinkedHashSet<>();
private volatile String myTargetId;
/**
 * Both maps are keyed by child session id; an id appears in at most one of them, chosen by target
 * type in prepare.
 */
private final Map<String, FrameTarget> children = new java.util.HashMap<>();
private final Map<String, WorkerChild> workers = new java.util.HashMap<>();
/**
 * Written by tick() and read by cosmeticStatus()/scriptletsFailed() from other threads.
 */
private volatile String childStyleStatus = "";
private volatile boolean childScriptletFailure;
/**
 * Number of events handed to the loop but not yet started; it bounds the backlog.
 */
private final AtomicInteger queued = new AtomicInteger();
/**
 * When non-null, Runtime.exceptionThrown events also pass the filter and are formatted and passed
 * to this listener.
 */
volatile Consumer<String> diagnosticListener;
volatile boolean ready;
volatile boolean closed;
volatile String failure;
/**
 * observedRequests counts paused request-stage http(s)/ws(s) events, confirmedRequests counts
 * Fetch commands the browser acknowledged, and failOpenRequests counts requests allowed because of
 * overload, timeout, match failure or an engine not ready.
 */
volatile long observedRequests;
volatile long confirmedRequests;
volatile long failOpenRequests;

/**
 * Production constructor: a null testRoot leaves testScope null, so ScriptTestServer.reserved
 * decides which top URLs are skipped.
 */
AdBlockSession(int tabId, Supplier<AdBlockEngine> engine, Supplier<JSONObject> configuration,
               ModuleLog log, AdBlockCounts.Tab counts, AdBlockPageLog pageLog,
                AdBlockCosmetics.RuleSaver rules) { this(tabId, engine, configuration, log, counts,
                        pageLog, rules, null); }

/**
 * Only stores collaborators; no connection is opened until connect() is called.
 */
AdBlockSession(int tabId, Supplier<AdBlockEngine> engine, Supplier<JSONObject> configuration,
               ModuleLog log, AdBlockCounts.Tab counts, AdBlockPageLog pageLog,
                AdBlockCosmetics.RuleSaver rules, String testRoot) {
        this.testRoot = testRoot;
        this.testScope = testRoot == null ? null : url ->
                url.startsWith(testRoot) || url.startsWith(testRoot.replace("://127.0.0.1:", "://localhost:"));
    this.tabId = tabId; this.engine = engine; this.configuration = configuration;
    this.log = log; this.counts = counts; this.pageLog = pageLog; this.saver = rules;
}


/**
 * Returns true once Page.reload has been sent without a synchronous exception; the reload result
 * itself is not awaited.
 */
boolean reloadPage() {
    var c = cdp;
    if (closed || c == null) return false;
    try {
        c.commandAsync("Page.reload", new JSONObject(),
                5000, false);
        return true;
    } catch (Exception e) { return false; }
}

/**
 * Keeps the bridge's root registration matching the current state: removed when disabled or
 * without an engine, otherwise replaced by the anchor spec followed by the root target's current
 * scriptlet specs.
 */
private void syncNativeRoot() {
    if (closed) return;
    var cfg = configuration.get();
    var e = engine.get();
    if (cfg == null || !cfg.optBoolean("enabled") || e == null) {
        NativeDevToolsBridge.removeRoot(inheritSecret);
        return;
    }
    var scripts = new java.util.ArrayList<NativeDevToolsBridge.ScriptSpec>();
    scripts.add(new NativeDevToolsBridge.ScriptSpec(
            "__anchor__", anchorSource(), "ChromeAdblock-anchor"));
    var t = rootTarget;
    // Before connect() creates the root target only the anchor spec is registered; the root
    // scriptlets call this method again through their callback.
    if (t != null) scripts.addAll(t.scripts.currentSpecs());
    NativeDevToolsBridge.updateRoot(inheritSecret, scripts,
            3);
}

/**
 * Root and iframe targets ask for the Document response stage too; workers use the two-argument
 * form with false.
 */
private JSONObject fetchEnableParams(AdBlockEngine e) {
    return fetchEnableParams(e, true);
}

/**
 * Every URL pauses at the request stage; Document responses also pause, but only when the engine
 * has response modifiers, because only those are ever changed by the response branch in event().
 */
private JSONObject fetchEnableParams(AdBlockEngine e, boolean includeDocumentResponse) {
    try {
        var patterns = new org.json.JSONArray()
                .put(AdBlockCosmetics.object("urlPattern", "*", "requestStage", "Request"));
        if (includeDocumentResponse && e != null && e.hasResponseModifiers()) {
            patterns.put(AdBlockCosmetics.object("urlPattern", "*", "resourceType", "Document",
                    "requestStage", "Response"));
        }
        return new JSONObject().put("patterns", patterns).put("handleAuthRequests", false);
    } catch (Exception impossible) { throw new AssertionError(impossible); }
}

private String consumeBypassParam(String url, String pageSite, String method) {
    if (!"GET".equalsIgnoreCase(method) || pageSite == null || pageSite.isEmpty()) return null;
    int queryAt = url.indexOf('?');
    if (queryAt < 0) return null;
    int fragmentAt = url.indexOf('#', queryAt);
    String base = url.substring(0, queryAt);
    String query = fragmentAt < 0 ? url.substring(queryAt + 1) : url.substring(queryAt + 1, fragmentAt);
    String fragment = fragmentAt < 0 ? "" : url.substring(fragmentAt);
    String key = strictBypassParam + "=";
    String token = null;
    StringBuilder remainingQuery = new StringBuilder();
    // The -1 limit keeps empty parts, so "a=1&&b" is rebuilt unchanged; only the first occurrence
    // of the parameter is taken, and any repeat stays in the query.
    for (String part : query.split("&", -1)) {
        if (token == null && part.startsWith(key)) token = part.substring(key.length());
        else {
            if (remainingQuery.length() > 0) remainingQuery.append('&');
            remainingQuery.append(part);
        }
    }
    if (token == null || token.isEmpty()) return null;
    long now = System.currentTimeMillis();
    var nonce = pendingBypassTokens.get(token);
    // An expired token is dropped; a token for another site is kept, so it can still be used on
    // its own site before it expires.
    if (nonce == null || nonce.expiresAt < now || !nonce.host.equalsIgnoreCase(pageSite)) {
        if (nonce != null && nonce.expiresAt < now) pendingBypassTokens.remove(token);
        return null;
    }
    String rewritten = base + (remainingQuery.length() > 0 ? "?" + remainingQuery : "") + fragment;
    // If AdBlockRequestAction.queryRewrite rejects the pair, the token is not consumed and no
    // rewrite happens.
    if (!AdBlockRequestAction.queryRewrite(url, rewritten)) return null;
    pendingBypassTokens.remove(token);
    return rewritten;
}

private String appendBypassParam(String url, String pageSite) {
    long now = System.currentTimeMillis();
    // Expired tokens are pruned first; then the oldest are evicted until at most 31 remain, so the
    // new one makes 32 at most.
    pendingBypassTokens.values().removeIf(nonce -> nonce.expiresAt < now);
    while (pendingBypassTokens.size() >= 32)
        pendingBypassTokens.remove(pendingBypassTokens.keySet().iterator().next());
    String token = UUID.randomUUID().toString().replace("-", "");
    String site = pageSite == null ? "" : pageSite.toLowerCase(Locale.ROOT);
    pendingBypassTokens.put(token, new BypassNonce(site, now + 2 * 60_000L));
    String param = strictBypassParam + "=" + token;
    int fragmentAt = url.indexOf('#');
    String withoutFragment = fragmentAt < 0 ? url : url.substring(0, fragmentAt);
    String fragment = fragmentAt < 0 ? "" : url.substring(fragmentAt);
    return withoutFragment + (withoutFragment.contains("?") ? "&" : "?") + param + fragment;
}

/**
 * Converts a protocol resourceType into the engine's lower-case request type for worker requests;
 * XHR and Fetch both become "xmlhttprequest", and null or unlisted types become "other".
 */
private static String mapWorkerResourceType(String type) {
    return switch (type == null ? "" : type) {
        case "Script" -> "script";
        case "Stylesheet" -> "stylesheet";
        case "Image" -> "image";
        case "Font" -> "font";
        case "Media" -> "media";
        case "WebSocket" -> "websocket";
        case "XHR", "Fetch" -> "xmlhttprequest";
        case "Ping" -> "ping";
        case "Object" -> "object";
        default -> "other";
    };
}

/**
 * Checks new page targets that this tab opened against the engine's popup rules. On creation, a
 * target is tracked only when its openerId equals myTargetId. On later info changes, only tracked
 * ids go on. The id leaves the set once its URL is http(s), so each popup is matched once.
 */
private void handlePopupTarget(JSONObject info, boolean created) {
    if (info == null || closed) return;
    String id = info.optString("targetId");
    if (id.isEmpty() || !"page".equals(info.optString("type"))) return;
    if (created) {
        String opener = info.optString("openerId");
        if (myTargetId == null || myTargetId.isEmpty() || !myTargetId.equals(opener)) return;
        // Evicts the oldest tracked popup when 64 are already held.
        if (openedPopups.size() >= 64) openedPopups.remove(openedPopups.iterator().next());
        openedPopups.add(id);
    } else if (!openedPopups.contains(id)) {
        return;
    }
    String url = info.optString("url");
    // A tracked target whose URL is not yet http(s) stays in the set, so a later
    // Target.targetInfoChanged can check it.
    if (!url.startsWith("http://") && !url.startsWith("https://")) return;
    openedPopups.remove(id);
    var c = configuration.get();
    var e = engine.get();
    if (c == null || !c.optBoolean("enabled") || e == null || e.failed) return;
    String top = rootFrames.topUrl();
    // No popup matching without a known top URL, on test pages, or on a site listed in
    // disabledSites.
    if (top.isEmpty()) return;
    if (testScope == null ? ScriptTestServer.reserved(top) : !testScope.test(top)) return;
    if (isSiteDisabled(c, UserScript.site(top))) return;
    try {
        var request = new JSONObject().put("url", url).put("originURL", top).put("topURL", top);
        // Document id captured now, so the blocked entry is logged against the page that opened
        // the popup even if it navigates before the verdict.
        String document = rootFrames.documentId();
        // The verdict callback is moved onto the loop; any error or a non-block action leaves the
        // popup open.
        e.matchPopup(request, log.recording()).whenComplete((verdict, error) -> dispatch(() -> {
            if (closed || error != null || verdict == null
                    || !"block".equals(verdict.optString("action"))) return;
            cdp.commandAsync("", "Target.closeTarget",
                    AdBlockCosmetics.object("targetId", id), 1500, false);
            counts.completed("blocked");
            pageLog.blocked(document, url, verdict.optString("kind", "popup"),
                    AdBlockLogDetails.primaryRule(verdict),
                    AdBlockLogDetails.primarySource(verdict),
                    AdBlockLogDetails.blockedDetails(verdict));
        }));
    } catch (Exception ignored) { }
}

/**
 * Releases every pending request of a session that is going away, without sending Fetch commands
 * to it: timeouts are cancelled and the log entry is closed as "unknown". The values are copied
 * first because entries are removed during the loop.
 */
private void forgetRequests(String session) {
    for (Pending p : new ArrayList<>(pending.values())) {
        if (session.equals(p.key.session())) {
            pending.remove(p.key);
            if (p.timeout != null) p.timeout.cancel(false);
            AdBlockLogDetails.complete(log, p.logId, p.decision, "unknown");
        }
    }
}

/**
 * Blocking setup that waits on tasks it dispatches to the loop, so it has to be called from
 * another thread; on the loop those waits would time out and fail the session. Any exception ends
 * in fail().
 */
void connect() {
    try {
        // Only the listed events are queued; everything else is dropped on the socket thread
        // before it costs a loop task.
        var client = new ScriptDevTools(tabId, raw -> {
            String method = raw.optString("method");
            if (!(method.equals("Target.attachedToTarget")
                    || method.equals("Target.detachedFromTarget")
                    || method.equals("Target.targetCreated")
                    || method.equals("Target.targetInfoChanged")
                    || method.equals("Target.targetDestroyed") || method.equals("Fetch.requestPaused")
                    || method.startsWith("Page.frame")
                    || method.equals("Page.navigatedWithinDocument")
                    || method.equals("Network.requestWillBeSent") || method.equals("Network.loadingFinished")
                    || method.equals("Network.loadingFailed") || method.equals("Runtime.bindingCalled")
                    || method.equals("Runtime.executionContextCreated")
                    || method.equals("Runtime.executionContextDestroyed")
                    || method.equals("Runtime.executionContextsCleared")
                    || diagnosticListener != null && method.equals("Runtime.exceptionThrown"))) return;
            // More than 2048 waiting events fails the whole session instead of letting the backlog
            // grow.
            if (queued.incrementAndGet() > 2048) {
                queued.decrementAndGet();
                fail("事件队列繁忙，已释放连接");
                return;
            }
            // The counter drops when the task starts, so it counts only events still waiting.
            dispatch(() -> { queued.decrementAndGet(); event(raw); });
        }, this::fail);
        // Published before the closed check so that a close() running concurrently can still find
        // and close the client.
        cdp = client;
        if (closed) {
            client.close();
            return;
        }
        var enablePage = client.commandAsync("Page.enable", new JSONObject(), 5000, false);
        var enableNetwork = client.commandAsync("Network.enable", new JSONObject()
                .put("maxTotalBufferSize", 1024 * 1024)
                .put("maxResourceBufferSize", 256 * 1024)
                .put("maxPostDataSize", 1), 5000, false);
        var enableRuntime = client.commandAsync("Runtime.enable", new JSONObject(), 5000, false);
        CompletableFuture.allOf(enablePage, enableNetwork, enableRuntime).get(5, java.util.concurrent.TimeUnit.SECONDS);
        if (closed) {
            client.close();
            return;
        }
        // runImmediately false: the anchor is only added to documents created after registration;
        // its identifier is kept so closeTarget can remove it.
        var addAnchor = client.commandAsync("Page.addScriptToEvaluateOnNewDocument",
                new JSONObject().put("source", anchorSource())
                        .put("worldName", "ChromeAdblock-anchor")
                        .put("runImmediately", false), 5000, false);
        var frameTree = client.commandAsync("Page.getFrameTree", new JSONObject(), 5000, false);
        CompletableFuture.allOf(addAnchor, frameTree).get(5, java.util.concurrent.TimeUnit.SECONDS);
        String anchorId = addAnchor.get().optString("identifier", null);
        JSONObject tree = frameTree.get().getJSONObject("frameTree");
        var treeReady = new CompletableFuture<Void>();
        // The tree is applied on the loop so rootFrames is changed only by loop tasks; connect()
        // waits at most 2 s for it.
        dispatch(() -> { rootFrames.tree(tree);
                        syncPage(); treeReady.complete(null); });
        treeReady.get(2, TimeUnit.SECONDS);
        final FrameTarget target;
        // Shares close()'s lock, so either close() already ran and the client is closed here, or
        // close() will see rootTarget and tear it down.
        synchronized (this) {
            if (closed) { client.close(); return; }
            target = new FrameTarget(client, rootFrames, anchorId);
            rootTarget = target;
        }
        // Style installation starts now and is awaited later for up to 10 s; a failure only marks
        // styles unavailable.
        var styleReady = target.installStylesAsync();
        var scriptReady = new CompletableFuture<Void>();
        // A scriptlet refresh that takes longer than 10 s is not waited for; setup continues and
        // the refresh finishes in the background.
        dispatch(() -> target.scripts.refreshForHost(
                UserScript.site(rootFrames.topUrl()))
                        .whenComplete((ignored, e) -> scriptReady.complete(null)));
        try { scriptReady.get(10, TimeUnit.SECONDS); }
        catch (TimeoutException ignored) { }
        if (closed) { client.close(); return; }
        var nativeReady = new CompletableFuture<Void>();
        // The native root, frameTargets and the attach state are set up on the loop, where tick()
        // also reads frameAttachEnabled.
        dispatch(() -> {
            syncNativeRoot();
            frameTargets = new AdBlockFrameTargets(
                    new AdBlockFrameTargets.Transport() {
                        public CompletableFuture<?> command(String session, String method,
                                Map<String, Object> params) {
                            return client.commandAsync(session, method,
                                    new JSONObject(params), 1500, false);
                        }
                        public void abort() {
                            client.close("子框架状态异常，已重置连接");
                        }
                    },
                    new AdBlockFrameTargets.Registrations() {
                        // The short form treats the target as an iframe with no separate target
                        // URL.
                        public CompletableFuture<?> prepare(String session, String parent, String url) {
                            return prepare(session, parent, url, "iframe", "");
                        }
                        public CompletableFuture<?> prepare(String session, String parent,
                                String url, String targetType, String targetUrl) {
                            try {
                                // Every non-iframe target type becomes a WorkerChild that only
                                // intercepts requests; its targetUrl becomes the worker's origin
                                // URL.
                                if (!"iframe".equals(targetType)) {
                                    var worker = new WorkerChild(session, targetUrl);
                                    workers.put(session, worker);
                                    return worker.prepare();
                                }
                                // An empty parent means the root frame tree; an unknown parent
                                // session or an empty URL gives a failed future instead of a
                                // child.
                                var parentFrames = parent.isEmpty() ? rootFrames
                                        : (children.containsKey(parent) ? children.get(parent).frames : null);
                                if (parentFrames == null || url.isEmpty())
                                    return AdBlockFrameTargets.failed(
                                            new IllegalStateException("iframe parent unavailable"));
                                // Registrations the bridge recorded for this session are taken
                                // over, which decides whether the child reuses inherited scripts
                                // and Fetch interception.
                                var inherited = NativeDevToolsBridge.takeInherited(session);
                                var targetFrame = new FrameTarget(session, parentFrames, url, inherited);
                                children.put(session, targetFrame);
                                return targetFrame.prepareChild();
                            } catch (Exception error) {
                                return AdBlockFrameTargets.failed(error);
                            }
                        }
                        // Map entries are removed on the loop after teardown finishes; remove(key,
                        // value) keeps a newer entry registered under the same session.
                        public CompletableFuture<?> remove(String session) {
                            var worker = workers.get(session);
                            if (worker != null)
                                return worker.close().whenCompleteAsync(
                                        (ignored, error) -> workers.remove(session, worker), AdBlockSession.this::dispatch);
                            var child = children.get(session);
                            if (child == null) return CompletableFuture.completedFuture(null);
                            return child.closeTarget(cdp)
                                    .whenCompleteAsync((ignored, error) -> children.remove(session, child),
                                            AdBlockSession.this::dispatch);
                        }
                        // The target is already gone, so no commands are sent; the entry is
                        // dropped and its pending requests forgotten.
                        public void detached(String session) {
                            var worker = workers.remove(session);
                            if (worker != null) { worker.detached(); return; }
                            var child = children.remove(session);
                            if (child != null) child.detached();
                        }
                    }, loop, 2500);
            // A close() that happened meanwhile closes frameTargets instead of enabling child
            // attachment.
            if (closed)
                frameTargets.close().whenComplete((ignored, error) -> nativeReady.complete(null));
            else {
                frameAttachEnabled = true;
                frameTargets.enable().whenComplete((ignored, error) -> nativeReady.complete(null));
            }
        });
        // Waits at most 5 s for child attachment to be enabled or closed.
        nativeReady.get(5, TimeUnit.SECONDS);
        try { styleReady.get(10, TimeUnit.SECONDS); }
        catch (Exception e) { target.styles.unavailable(e); }
        if (closed) return;
        // Without an engine the session closes quietly, with no failure reason recorded.
        if (engine.get() == null) { close(); return; }
        var currentEngine = engine.get();
        // Armed before Fetch.enable so that tick()'s syncResponseFetch resends Fetch.enable only
        // when the response modifiers are later added or removed.
        target.responseFetchArmed = currentEngine != null && currentEngine.hasResponseModifiers();
        // Synchronous command: interception starts only after every earlier step, so no request
        // pauses before the root target exists.
        client.command("Fetch.enable", fetchEnableParams(currentEngine));
        // ready is set under the same lock as close(), so a closed session is never reported
        // ready.
        synchronized (this) { if (!closed) ready = true; }
        // The tab id stands in until Target.getTargetInfo answers with the real target id.
        myTargetId = String.valueOf(tabId);
        client.commandAsync("", "Target.getTargetInfo", new JSONObject(), 1500, false)
                .whenComplete((result, error) -> {
                    if (closed) return;
                    if (error == null && result != null) {
                        JSONObject info = result.optJSONObject("targetInfo");
                        if (info != null) myTargetId = info.optString("targetId", String.valueOf(tabId));
                    }
                    // Target discovery starts only after the id lookup settles, so popup openerId
                    // comparisons use the resolved id.
                    client.commandAsync("", "Target.setDiscoverTargets",
                            AdBlockCosmetics.object("discover", true), 1500, false);
                });
    } catch (Exception e) { fail("请求入口不可用：" + AdBlockService.message(e)); }
}

/**
 * Keeps the first reason only, because a closed session returns before overwriting it;
 * synchronized with close() and the ready update.
 */
private synchronized void fail(String reason) {
    if (closed) return;
    failure = reason;
    close();
}

/**
 * After close() shuts the loop down, submitted tasks are rejected and silently dropped.
 */
private void dispatch(Runnable task) {
    try { loop.execute(task); } catch (RejectedExecutionException closing) { /* 会话已关闭 */ }
}

/**
 * Runs on the loop for every queued event. After close(), attach and detach events still reach
 * frameTargets so its teardown can follow targets coming and going.
 */
private void event(JSONObject event) {
    if (closed && !"Target.attachedToTarget".equals(event.optString("method"))
            && !"Target.detachedFromTarget".equals(event.optString("method"))) return;
    try {
        JSONObject message = event.optJSONObject("params");
        if (message == null) return;
        String method = event.optString("method");
        if (method.equals("Target.attachedToTarget")) {
            var info = message.optJSONObject("targetInfo");
            if (frameTargets != null) frameTargets.attached(message.optString("sessionId"),
                    event.optString("sessionId"), info == null ? "" : info.optString("type"),
                    info == null ? "" : info.optString("targetId"),
                    info == null ? "" : info.optString("url"),
                    message.optBoolean("waitingForDebugger"));
            return;
        }
        if (method.equals("Target.detachedFromTarget")) {
            if (frameTargets != null) frameTargets.detached(message.optString("sessionId"));
            return;
        }
        if (method.equals("Target.targetCreated")) {
            handlePopupTarget(message.optJSONObject("targetInfo"), true);
            return;
        }
        if (method.equals("Target.targetInfoChanged")) {
            handlePopupTarget(message.optJSONObject("targetInfo"), false);
            return;
        }
        if (method.equals("Target.targetDestroyed")) {
            openedPopups.remove(message.optString("targetId"));
            return;
        }
        if (method.equals("Runtime.exceptionThrown")) {
            var listener = diagnosticListener;
            var details = message.optJSONObject("exceptionDetails");
            if (listener != null && details != null)
                listener.accept(ScriptEarlyRuntime.formatJsException(
                        event.optString("sessionId"), details));
            return;
        }
        String session = event.optString("sessionId");
        // An empty session id means the root target; otherwise the session names a child frame or
        // a worker.
        var targetFrame = session.isEmpty() ? rootTarget : children.get(session);
        var workerFrame = session.isEmpty() ? null : workers.get(session);
        // Events for unknown or stopping sessions are ignored, except paused requests, which are
        // failed or continued so the page is not left waiting.
        if (!session.isEmpty() && (targetFrame == null || targetFrame.stopping)
                && (workerFrame == null || workerFrame.stopping)) {
            // Targets already being torn down may still deliver events; only
            // paused requests are released so they do not stay paused.
            if (method.equals("Fetch.requestPaused")) {
                // A response status code marks the response stage; an error reason without a
                // status means the request failed before any response.
                boolean responseStage = message.has("responseStatusCode");
                if (message.has("responseErrorReason") && !responseStage) {
                    cdp.commandAsync(session, "Fetch.failRequest",
                            new JSONObject().put("requestId", message.optString("requestId"))
                                    .put("errorReason", message.optString("responseErrorReason",
                                            "Failed")), 1500, false);
                    return;
                }
                cdp.commandAsync(session,
                        responseStage ? "Fetch.continueResponse" : "Fetch.continueRequest",
                        AdBlockCosmetics.object("requestId", message.optString("requestId")),
                        1500, false);
            }
            return;
        }
        // Workers have no frame tree of their own and use the root tree.
        var frames = targetFrame != null ? targetFrame.frames : rootFrames;
        if (!method.equals("Fetch.requestPaused")) {
            // Workers only take part through paused requests; frame, network and runtime events go
            // to the root or child target handlers.
            if (workerFrame != null) return;
            if (targetFrame != null) targetFrame.handleNonFetchEvent(method, message);
            else { rootFrames.event(method, message); syncPage(); }
            // After a navigation, every other active child re-checks its styles, since a parent
            // change can affect a child frame's context.
            if (method.startsWith("Page.frame")
                    || method.equals("Page.navigatedWithinDocument"))
                for (var child : children.values())
                    if (child != targetFrame && !child.stopping) child.styles.tick();
            return;
        }
        String requestId = message.getString("requestId");
        String networkId = message.optString("networkId");
        // Response stage: the stored modifiers are removed whether used or not, so each entry
        // applies to one response at most.
        if (message.has("responseStatusCode") || message.has("responseErrorReason")) {
            JSONObject stored = networkId.isEmpty() ? null : responseModifiers.remove(
                    session + ":" + networkId);
            if (message.has("responseErrorReason") && !message.has("responseStatusCode")) {
                cdp.commandAsync(session, "Fetch.failRequest", new JSONObject()
                        .put("requestId", requestId).put("errorReason",
                                message.optString("responseErrorReason", "Failed")),
                        1500, false);
                return;
            }
            if (stored != null) {
                try {
                    var action = AdBlockRequestAction.responseModify(requestId,
                            message.optInt("responseStatusCode", 200),
                            message.optString("responseStatusText", ""),
                            message.optJSONArray("responseHeaders"),
                            stored.optJSONObject("mods"), stored.optJSONObject("decision"));
                    // If the modify command fails while the session is still open, the response is
                    // continued unmodified.
                    cdp.commandAsync(session, action.method, action.params, 3000, false)
                            .whenComplete((ignored, error) -> {
                                if (error != null && !closed && !cdp.isClosed())
                                    cdp.commandAsync(session, "Fetch.continueResponse",
                                            AdBlockCosmetics.object(
                                                    "requestId", requestId), 3000, false);
                            });
                    return;
                } catch (Exception skipped) {
                    cdp.commandAsync(session, "Fetch.continueResponse",
                            AdBlockCosmetics.object("requestId", requestId), 3000, false);
                    return;
                }
            }
            cdp.commandAsync(session, "Fetch.continueResponse",
                    AdBlockCosmetics.object("requestId", requestId), 3000, false);
            return;
        }
        observedRequests++;
        var earlyRequest = message.optJSONObject("request");
        String earlyUrl = earlyRequest == null ? "" : earlyRequest.optString("url");
        // Requests with other schemes are continued at once without a log entry or a Pending
        // entry.
        if (!earlyUrl.startsWith("http://") && !earlyUrl.startsWith("https://")
                && !earlyUrl.startsWith("ws://") && !earlyUrl.startsWith("wss://")) {
            cdp.commandAsync(session, "Fetch.continueRequest",
                    AdBlockCosmetics.object("requestId", requestId), 1500, false);
            return;
        }
        var key = new RequestKey(session, requestId);
        // A repeated pause for a key that is still pending is ignored; the first one will get the
        // answer.
        if (pending.containsKey(key)) return;
        // Beyond 64 undecided requests, new ones are allowed at once and counted as fail-open.
        if (pending.size() >= 64) {
            // 待定请求过多时直接放行。
            failOpenRequests++;
            cdp.commandAsync(session, "Fetch.continueRequest",
                    AdBlockCosmetics.object("requestId", requestId), 1500, false);
            return;
        }
        final JSONObject details;
        // Worker requests get hand-built details: the worker URL is the origin when known,
        // otherwise the top URL.
        if (workerFrame != null) {
            var request = message.getJSONObject("request");
            String top = rootFrames.topUrl();
            String origin = workerFrame.url.isEmpty() ? top : workerFrame.url;
            details = new JSONObject().put("url", request.getString("url"))
                    .put("method", request.optString("method", "GET")).put("originURL", origin)
                    .put("topURL", top)
                    .put("type", mapWorkerResourceType(message.optString("resourceType")));
        } else {
            details = frames.request(message);
        }
        // The Range and If-Range controls are carried in the details so AdBlockRequestAction can
        // take them into account when building the answer.
        details
                .put("range", AdBlockRequestAction
                        .responseControl(message.getJSONObject("request"), "Range"))
                .put("ifRange", AdBlockRequestAction
                        .responseControl(message.getJSONObject("request"), "If-Range"));
        // The engine is asked for match details only when this id is nonzero.
        long id = log.begin(tabId, details.optString("url"), details.optString("originURL"),
                details.optString("topURL"), details.optString("type"));
        var item = new Pending(key, frames, requestId, networkId, id, details,
                AdBlockRequestAction.requestOrigin(message.getJSONObject("request")),
                rootFrames.documentId());
        pending.put(key, item);
        var requestEngine = engine.get();
        // If no decision has arrived after 1200 ms the request is allowed; the timeout counts
        // against the engine only if that engine is still current. A later match result finds the
        // entry decided and is ignored.
        item.timeout = loop.schedule(() -> {
            if (requestEngine != null && requestEngine == engine.get()) requestEngine.recordTimeout();
            decide(item, allow("match-timeout"));
        }, 1200, TimeUnit.MILLISECONDS);
        var c = configuration.get();
        // Checks run in order: disabled module, test page, site exception, strict bypass, engine
        // readiness, then the engine match; the first that applies decides.
        if (c == null || !c.optBoolean("enabled")) { decide(item, allow("disabled")); return; }
        String top = details.optString("topURL");
        if (testScope == null ? ScriptTestServer.reserved(top) : !testScope.test(top)) {
            decide(item, allow("module-selftest")); return;
        }
        String site = UserScript.site(details.optString("topURL"));
        if (isSiteDisabled(c, site)) { decide(item, allow("site-exception")); return; }
        if ("main_frame".equals(details.optString("type"))) {
            String rewritten = consumeBypassParam(details.optString("url"), site,
                    details.optString("method", "GET"));
            if (rewritten != null) {
                strictBypass.put(site.toLowerCase(Locale.ROOT),
                        System.currentTimeMillis() + 10 * 60_000);
                decide(item, new JSONObject().put("action", "rewrite")
                        .put("reason", "strict-bypass").put("rewriteURL", rewritten));
                return;
            }
            var bypassUntil = strictBypass.get(site.toLowerCase(Locale.ROOT));
            if (bypassUntil != null && bypassUntil > System.currentTimeMillis()) {
                decide(item, allow("strict-bypass")); return;
            }
        }
        if (requestEngine == null || requestEngine.failed) { decide(item, allow("not-ready")); return; }
        // The match result is handled on the loop; if the engine or configuration object changed
        // while matching, the request is allowed instead of using a stale verdict.
        requestEngine.match(details, item.logId != 0).whenComplete((decision, error) -> dispatch(() ->
        {
            if (requestEngine != engine.get() || c != configuration.get()) { decide(item, allow("configuration-changed")); return; }
            decide(item, error == null ? decision : allow("match-failed"));
        }));
    } catch (Exception e) {
        fail("请求上下文异常，已关闭拦截连接");
    }
}

/**
 * Settles a pending request once. It returns when the session is closed, the entry was already
 * decided, or the map holds a different entry for the key. The verdict becomes allow when the top
 * document changed since the pause, or when a subframe's frame context has lost its top URL.
 */
private void decide(Pending item, JSONObject decision) {
    if (closed || item.decided || pending.get(item.key) != item) return;
    boolean main = "main_frame".equals(item.request.optString("type"));
    if (!item.document.equals(rootFrames.documentId())
            || (!main && item.context.topUrl().isEmpty()))
        decision = allow("document-changed");
    item.decided = true;
    item.timeout.cancel(false);
    item.decision = decision;
    // These reasons are counted as fail-open allowances.
    if (Set.of("match-timeout", "match-failed", "not-ready")
            .contains(decision.optString("reason"))) failOpenRequests++;
    try {
        AdBlockRequestAction action;
        // A blocked main-frame navigation gets a strict block that carries a fresh bypass URL for
        // the same URL and site, which consumeBypassParam will accept for two minutes.
        if (main && "block".equals(decision.optString("action")))
            action = AdBlockRequestAction.strictBlock(item.id, item.request.optString("url"),
                    appendBypassParam(item.request.optString("url"),
                            UserScript.site(item.request.optString("url"))), decision);
        else action = AdBlockRequestAction.create(item.id, item.request, decision, item.origin);
        // The decision saved on the entry and used for logging is the one the action reports.
        item.decision = action.decision;
        var modifiers = decision.optJSONObject("responseModifiers");
        // Modifiers are kept only for main and sub-frame requests that go through and have a
        // network id, the same Document responses that fetchEnableParams pauses; blocked and
        // substituted requests never reach a response.
        if ((main || "sub_frame".equals(item.request.optString("type")))
                && modifiers != null && !item.networkId.isEmpty()
                && !"blocked".equals(action.outcome)
                && !"substituted".equals(action.outcome)) {
            // Evicts the oldest stored modifiers once 256 are held.
            while (responseModifiers.size() >= 256)
                responseModifiers.remove(responseModifiers.keySet().iterator().next());
            responseModifiers.put(item.key.session() + ":" + item.networkId,
                    new JSONObject().put("mods", modifiers).put("decision", action.decision));
        }
        var finalAction = action;
        // Sends the Fetch command, then on the loop removes the entry, counts the outcome and logs
        // it. The pending.remove check makes sure completion is recorded once.
        Runnable send = () -> cdp.commandAsync(item.key.session(), finalAction.method, finalAction.params,
                3000, false).whenComplete((ignored, error) -> dispatch(() -> {
                    if (pending.remove(item.key) != item) return;
            String outcome = error == null ? finalAction.outcome : "failed";
            if (error == null) confirmedRequests++;
            counts.completed(outcome);
            AdBlockLogDetails.complete(log, item.logId, finalAction.decision, outcome);
            if ("blocked".equals(outcome))
                pageLog.blocked(item.document, item.request.optString("url"),
                        item.request.optString("type"),
                        AdBlockLogDetails.primaryRule(finalAction.decision),
                        AdBlockLogDetails.primarySource(finalAction.decision),
                        AdBlockLogDetails.blockedDetails(finalAction.decision));
            // An unconfirmed command fails the session when the connection is closed, or when it
            // targets the root session and the error is not a stale-request error; errors on child
            // sessions are tolerated.
            if (!closed && error != null && (cdp.isClosed()
                    || !isStaleRequestError(error) && item.key.session().isEmpty())) {
                fail(finalAction.method + " 未获确认：" + AdBlockService.message(error));
            }
        }));
        var engine = this.engine.get();
        var quickTarget = rootTarget;
        // When a main-frame navigation is allowed to a site the root scriptlets do not yet match,
        // the request is held until the per-host refresh completes or 400 ms pass. The fired flag
        // makes sure send is dispatched once.
        if (main && !"block".equals(action.decision.optString("action"))
                && quickTarget != null && engine != null && engine.perHostScriptlets()) {
            String site = UserScript.site(item.request.optString("url"));
            if (!site.isEmpty() && !quickTarget.scripts.matchesHost(site)) {
                var fired = new AtomicBoolean();
                Runnable sendOnce = () -> {
                    if (fired.compareAndSet(false, true)) dispatch(send);
                };
                var watchdog = loop.schedule(sendOnce, 400, TimeUnit.MILLISECONDS);
                quickTarget.scripts.refreshForHost(site)
                        .whenComplete((ignored, error) -> {
                            watchdog.cancel(false);
                            sendOnce.run();
                        });
                return;
            }
        }
        send.run();
    } catch (Exception e) {
        fail("请求动作失败：" + AdBlockService.message(e));
    }
}

/**
 * Cache is keyed on the configuration object's identity, so a new configuration object rebuilds
 * the set while the same object reuses it.
 */
private JSONObject cachedDisabledConfig;
private Set<String> cachedDisabledSites = Set.of();

/**
 * Exact, case-insensitive match of the site against disabledSites; empty entries are skipped, and
 * null or empty input is never disabled.
 */
private boolean isSiteDisabled(JSONObject config, String site) {
    if (config == null || site == null || site.isEmpty()) return false;
    if (config != cachedDisabledConfig) {
        var sites = config.optJSONArray("disabledSites");
        if (sites == null || sites.length() == 0) {
            cachedDisabledSites = Set.of();
        } else {
            var rebuilt = new HashSet<String>(sites.length() * 2);
            for (int i = 0; i < sites.length(); i++) {
                String entry = sites.optString(i);
                if (!entry.isEmpty()) rebuilt.add(entry.toLowerCase(Locale.ROOT));
            }
            cachedDisabledSites = rebuilt;
        }
        cachedDisabledConfig = config;
    }
    return cachedDisabledSites.contains(site.toLowerCase(Locale.ROOT));
}

private static boolean isStaleRequestError(Throwable error) {
    return CdpErrors.isStaleRequest(error);
}

/**
 * Tells the page log the current document id and top URL; called after root frame events change
 * either one.
 */
private void syncPage() { if (!closed) pageLog.navigate(rootFrames.documentId(), rootFrames.topUrl()); }
/**
 * Allow verdict with a reason; decide and event use the reason for fail-open counting and logging.
 */
static JSONObject allow(String reason) {
    try { return new JSONObject().put("action", "allow").put("reason", reason); }
    catch (Exception impossible) { throw new AssertionError(impossible); }
}

/**
 * Periodic upkeep run on the loop. It ticks the root target, re-arms response-stage Fetch for root
 * and children when the engine's modifier state changes, and flips child attachment with the
 * enabled flag. It also rebuilds the child failure flag and per-frame style status.
 */
void tick() {
    dispatch(() -> {
        if (closed) return;
        var rootFrame = rootTarget;
        boolean childFailed = false;
        if (rootFrame != null) {
            rootFrame.tickTarget();
            var c = configuration.get();
            var e = engine.get();
            boolean desired = e != null && e.hasResponseModifiers();
            var mainCdp = cdp;
            // Response-stage sync waits until connect() has marked the session ready, so it does
            // not race the initial Fetch.enable.
            if (mainCdp != null && !mainCdp.isClosed() && ready) {
                rootFrame.syncResponseFetch(mainCdp, e, desired);
                for (var child : children.values())
                    child.syncResponseFetch(mainCdp, e, desired);
            }
            boolean shouldAttach = c != null && c.optBoolean("enabled") && e != null;
            if (frameTargets != null && frameAttachEnabled != shouldAttach) {
                frameAttachEnabled = shouldAttach;
                if (shouldAttach) frameTargets.enable();
                else frameTargets.disable();
            }
        }
        var detail = new StringBuilder();
        // Iterates a copy so that a removal during a child tick does not disturb the loop.
        for (var child : new ArrayList<>(children.values())) {
            if (child.stopping) continue;
            child.tickTarget();
            childFailed |= child.scriptFailed();
            detail.append("\n框架 ").append(child.frames.root()).append("：")
                    .append(child.styles.status);
        }
        childScriptletFailure = childFailed;
        childStyleStatus = detail.toString();
    });
}

boolean scriptletsReady() {
    var t = rootTarget;
    return t != null && t.scripts.ready;
}

/**
 * Root scriptlet status, plus frameTargets' connected, waiting and failure counts once child
 * targets are being managed.
 */
String scriptletStatus() {
    var t = rootTarget;
    var workers = frameTargets;
    return (t == null ? "尚未注册" : t.scripts.status)
            + (workers == null ? "" : "；跨进程框架 " + workers.connected
                    + " · 等待 " + workers.waiting + " · 异常 " + workers.failures);
}

/**
 * True when the root scriptlets failed, any active child reported a scriptlet failure at the last
 * tick, or frameTargets has recorded failures.
 */
boolean scriptletsFailed() {
    var t = rootTarget;
    return t != null && t.scriptFailed()
            || childScriptletFailure || frameTargets != null && frameTargets.failures > 0;
}

String cosmeticStatus() {
    var t = rootTarget;
    return (t == null ? "元素隐藏尚未连接" : t.styles.status)
            + (frameTargets == null ? "" : "；跨进程框架 " + frameTargets.connected
                    + " · 异常 " + frameTargets.failures) + childStyleStatus;
}

String diagnosticSummary() {
    return "桥接=" + (NativeDevToolsBridge.isActive() ? "原生已激活" : "降级/未激活")
            + "(" + NativeDevToolsBridge.status() + ")；子框架=" + children.size()
            + "；请求=" + observedRequests + "/" + confirmedRequests
            + "；" + scriptletStatus() + "；" + cosmeticStatus();
}

/**
 * Only allowed for URLs inside testScope on a ready session. The expression yields
 * window.__adblockSelfTest only while the page URL still starts with the given URL, and
 * JSONObject.quote embeds that URL as a JavaScript string literal.
 */
CompletableFuture<JSONObject> inspectTestPage(String url) throws Exception {
    var c = cdp;
    if (testScope == null || !testScope.test(url) || !ready || closed || c == null)
        throw new IllegalStateException("测试网页连接尚未就绪");
    String expression = "location.href.startsWith(" + JSONObject.quote(url) +
            ") ? window.__adblockSelfTest || null : null";
    return c.commandAsync("Runtime.evaluate", new JSONObject()
            .put("expression", expression).put("returnByValue", true), 3000);
}

/**
 * The returned future is completed from the loop with the styles picker's result; it fails at once
 * if the session is closed or the root target does not exist yet.
 */
CompletableFuture<JSONObject> picker(String scope, String mode, Consumer<JSONObject> callback) {
    var result = new CompletableFuture<JSONObject>();
    if (closed) {
        result.completeExceptionally(new IllegalStateException("广告连接已关闭"));
        return result;
    }
    dispatch(() -> {
        var target = rootTarget;
        if (closed || target == null) {
            result.completeExceptionally(new IllegalStateException("元素隐藏入口尚未就绪"));
            return;
        }
        target.styles.picker(scope, mode, callback).whenComplete((decision, error) -> {
            if (error == null) result.complete(decision);
            else result.completeExceptionally(error);
        });
    });
    return result;
}

/**
 * Revokes on the caller thread at once, then cancels on the loop, where picker state is otherwise
 * changed.
 */
void cancelPicker() {
    var target = rootTarget;
    if (target != null) target.styles.revokePicker();
    dispatch(() -> { var current = rootTarget; if (current != null) current.styles.cancelPicker(); });
}

boolean terminated() { return loop.isTerminated(); }

/**
 * Waits without limit for the loop to terminate, retrying after interrupts and restoring the
 * interrupt flag at the end.
 */
void awaitClosed() {
    boolean interrupted = false;
    try {
        while (true) {
            try {
                if (loop.awaitTermination(1, TimeUnit.SECONDS)) break;
            } catch (InterruptedException stillClosing) {
                interrupted = true;
            }
        }
    } finally {
        if (interrupted) Thread.currentThread().interrupt();
    }
}

/**
 * The synchronous part marks the session closed and removes the bridge root. The rest runs on the
 * loop: pending entries are released, discovery is turned off, root and child targets are torn
 * down, and only after both finish is the client closed and the loop shut down.
 */
@Override public synchronized void close() {
    if (closed) return;
    closed = true;
    ready = false;
    NativeDevToolsBridge.removeRoot(inheritSecret);
    var styleFrame = rootTarget;
    if (styleFrame != null) styleFrame.styles.revokePicker();
    var c = cdp;
    dispatch(() -> {
    var shutdownFrames = frameTargets == null
            ? CompletableFuture.<Void>completedFuture(null) : frameTargets.close();
    // Undecided entries keep the default "disconnected" decision in the log; no Fetch commands are
    // sent for them.
    for (var item : pending.values()) {
        if (item.timeout != null) item.timeout.cancel(false);
        AdBlockLogDetails.complete(log, item.logId, item.decision, "unknown");
    }
    pending.clear();
    if (c != null && !c.isClosed())
        c.commandAsync("", "Target.setDiscoverTargets",
                AdBlockCosmetics.object("discover", false), 1500, false);
    var targetClosing = styleFrame == null
            ? CompletableFuture.<Void>completedFuture(null) : styleFrame.closeTarget(c);
    CompletableFuture.allOf(targetClosing, shutdownFrames)
            .whenComplete((ignored, error) -> {
                if (c != null && !c.isClosed()) {
                    // An incomplete teardown is recorded as the failure only if no earlier reason
                    // exists.
                    if (error != null && failure == null)
                        failure = "页面清理未全部确认，请刷新网页";
                    c.close();
                }
                loop.shutdown();
            });
    });
}

/**
 * Identity of a paused request: session id ("" for root) plus the protocol request id.
 */
private record RequestKey(String session, String id) { }
/**
 * host is the lower-cased site the token was issued for; expiresAt is in epoch millis.
 */
private record BypassNonce(String host, long expiresAt) { }
/**
 * One paused request awaiting a verdict. decided and timeout are only touched on the loop;
 * decision starts as an allow with reason "disconnected", so entries released without a verdict
 * still log one.
 */
private static final class Pending {
    final RequestKey key;
    final AdBlockFrames context;
    final String id;
    final String networkId;
    final long logId;
    final JSONObject request;
    final String origin;
    final String document;
    boolean decided;
    ScheduledFuture<?> timeout;
    JSONObject decision = AdBlockSession.allow("disconnected");
    Pending(RequestKey key, AdBlockFrames context, String id, String networkId, long logId,
            JSONObject request, String origin, String document) {
        this.key = key; this.context = context; this.id = id;
        this.networkId = networkId == null ? "" : networkId;
        this.logId = logId; this.request = request; this.origin = origin; this.document = document;
    }
}

/**
 * A worker target that only intercepts requests: prepare enables request-stage Fetch, and close
 * disables it unless the target is already gone.
 */
private final class WorkerChild {
    final String session;
    final String url;
    volatile boolean gone, stopping;
    volatile CompletableFuture<?> preparing = CompletableFuture.completedFuture(null);
    /**
     * The second argument is stored as the worker's URL, with null becoming empty.
     */
    WorkerChild(String session, String type) {
        this.session = session; this.url = type == null ? "" : type;
    }
    CompletableFuture<?> prepare() {
        var e = engine.get();
        // Stored so close() can wait for a Fetch.enable that is still running.
        preparing = stopping || closed ? AdBlockFrameTargets.failed(new java.util.concurrent.CancellationException())
                : cdp.commandAsync(session, "Fetch.enable", fetchEnableParams(e, false), 1500, false);
        return preparing;
    }
    /**
     * Errors from disabling or preparing are swallowed, so the returned future always completes
     * normally.
     */
    CompletableFuture<?> close() {
        stopping = true;
        forgetRequests(session);
        return CompletableFuture.allOf(gone ? CompletableFuture.completedFuture(null)
                : cdp.commandAsync(session, "Fetch.disable", new JSONObject(),
                        1500, false).handle((ignored, error) -> null),
                preparing.handle((ignored, error) -> null));
    }
    void detached() { gone = true; stopping = true; forgetRequests(session); }
}

/**
 * Per-target state for the root frame (empty session) or a child iframe session: its frame tree,
 * scriptlets and cosmetics, plus teardown flags.
 */
private final class FrameTarget {
    final String session; // 顶层为空
    final AdBlockFrames frames;
    final AdBlockScriptlets scripts;
    final AdBlockCosmetics styles;
    volatile String anchorRegistration;
    volatile boolean gone, stopping, responseFetchArmed;
    final boolean nativelyInherited;
    final boolean nativeFetchEnabled;
    final boolean adoptedScripts;
    volatile CompletableFuture<?> preparing = CompletableFuture.completedFuture(null);
    /**
     * Root form: scriptlets get syncNativeRoot as a callback so their changes reach the bridge's
     * root registration.
     */
    FrameTarget(ScriptDevTools cdp, AdBlockFrames frames, String anchorId) throws Exception {
        session = ""; this.frames = frames;
        scripts = new AdBlockScriptlets(cdp, AdBlockSession.this.engine, configuration,
                AdBlockSession.this::dispatch, AdBlockSession.this.testRoot, "",
                AdBlockSession.this::syncNativeRoot);
        styles = new AdBlockCosmetics(cdp, frames, AdBlockSession.this.engine, configuration,
                AdBlockSession.this::dispatch, saver, AdBlockSession.this.testScope);
        nativelyInherited = false; nativeFetchEnabled = false;
        adoptedScripts = false; anchorRegistration = anchorId;
    }
    /**
     * Child form: a non-empty inherited map means the bridge already set this target up; its
     * "__fetch__" key marks inherited interception and "__anchor__" holds the anchor registration
     * to remove later.
     */
    FrameTarget(String session, AdBlockFrames parent, String url,
                Map<String, String> inherited) throws Exception {
        this.session = session;
        frames = new AdBlockFrames(parent, url);
        scripts = new AdBlockScriptlets(cdp, AdBlockSession.this.engine, configuration,
                AdBlockSession.this::dispatch, AdBlockSession.this.testRoot, session);
        styles = new AdBlockCosmetics(cdp, frames, AdBlockSession.this.engine,
                configuration, AdBlockSession.this::dispatch, saver, AdBlockSession.this.testScope, session);
        nativelyInherited = inherited != null && !inherited.isEmpty();
        nativeFetchEnabled = nativelyInherited && inherited.containsKey("__fetch__");
        anchorRegistration = nativelyInherited
                ? inherited.get("__anchor__") : null;
        var root = rootTarget;
        // Scripts are adopted only when the root target exists and adoptInherited accepts the
        // inherited entries; otherwise prepareChild refreshes them for the site.
        adoptedScripts = nativelyInherited && root != null
                && scripts.adoptInherited(inherited, root.scripts);
    }
    boolean isRoot() { return session.isEmpty(); }
    /**
     * Commands for a stopping target or a closed session fail with a CancellationException instead
     * of being sent.
     */
    CompletableFuture<?> step(String method, JSONObject params) {
        return stopping || closed ? AdBlockFrameTargets.failed(new java.util.concurrent.CancellationException())
                : cdp.commandAsync(session, method, params, 1500, false);
    }
    /**
     * Never completes exceptionally: a failure marks styles unavailable and the future still
     * completes with null.
     */
    CompletableFuture<?> installStylesAsync() {
        return styles.installAsync().handle((ignored, error) -> {
            if (error != null)
                styles.unavailable(error instanceof Exception e
                        ? e : new IllegalStateException(error));
            return null;
        });
    }
    /**
     * Enables Page first, then Network, Runtime and the frame tree together, then Fetch,
     * scriptlets and styles. Each stage runs on the loop and gives up with a cancellation if the
     * target is stopping or the session has closed.
     */
    CompletableFuture<?> prepareChild() {
        // For a natively inherited target, Page is disabled before it is enabled again; the
        // disable's result is not awaited.
        if (nativelyInherited) step("Page.disable", new JSONObject());
        return preparing = step("Page.enable", new JSONObject())
                .thenComposeAsync(page -> {
                    if (stopping || closed)
                        return AdBlockFrameTargets.failed(new java.util.concurrent.CancellationException());
                    var network = step("Network.enable", AdBlockCosmetics.object("maxTotalBufferSize",
                            1024 * 1024, "maxResourceBufferSize", 256 * 1024,
                            "maxPostDataSize", 1));
                    var runtime = step("Runtime.enable", new JSONObject());
                    var tree = step("Page.getFrameTree", new JSONObject());
                    return CompletableFuture.allOf(network, runtime, tree)
                            .thenApply(ignored -> (JSONObject) tree.join());
                }, AdBlockSession.this::dispatch)
                .thenComposeAsync(tree -> {
                    if (stopping || closed)
                        return AdBlockFrameTargets.failed(new java.util.concurrent.CancellationException());
                    frames.tree(tree.optJSONObject("frameTree"));
                    var currentEngine = AdBlockSession.this.engine.get();
                    responseFetchArmed = currentEngine != null && currentEngine.hasResponseModifiers();
                    // Fetch.enable is skipped when native inheritance already
                    // intercepts this target and no response stage is needed.
                    var fetch = nativeFetchEnabled && !responseFetchArmed
                            ? CompletableFuture.completedFuture(null)
                            : step("Fetch.enable", fetchEnableParams(currentEngine));
                    CompletableFuture<?> dispatch;
                    if (adoptedScripts) {
                        dispatch = CompletableFuture.<Void>completedFuture(null);
                    } else {
                        // Scriptlets are chosen by the child document's own site, falling back to
                        // the top URL's site when that is empty.
                        String documentSite = UserScript.site(frames.documentUrl(frames.root()));
                        dispatch = scripts.refreshForHost(documentSite.isEmpty()
                                ? UserScript.site(frames.topUrl()) : documentSite);
                    }
                    return CompletableFuture.allOf(fetch, dispatch, installStylesAsync());
                }, AdBlockSession.this::dispatch);
    }
    /**
     * Feeds one non-fetch event to the frame tree, then to the page log for the root target, then
     * to scriptlets and styles; a styles error marks styles unavailable instead of reaching
     * event()'s session failure.
     */
    void handleNonFetchEvent(String method, JSONObject params) throws Exception {
        frames.event(method, params);
        if (isRoot()) syncPage();
        scripts.event(method, params);
        try { styles.event(method, params); }
        catch (Exception styleError) { styles.unavailable(styleError); }
    }
    /**
     * Resends Fetch.enable with or without the Document response stage when the wanted state
     * differs from the armed one; stopping or gone targets are skipped.
     */
    void syncResponseFetch(ScriptDevTools cdp, AdBlockEngine engine, boolean active) {
        if (stopping || gone || responseFetchArmed == active) return;
        responseFetchArmed = active;
        cdp.commandAsync(session, "Fetch.enable", fetchEnableParams(engine), 1500, false);
    }
    void tickTarget() { scripts.tick(); styles.tick(); }
    /**
     * True when scriptlets report a failure message or a nonzero error count.
     */
    boolean scriptFailed() {
        return !scripts.failure.isEmpty() || scripts.errors > 0;
    }
    /**
     * Teardown that still reaches the browser when the owner connection is alive and the target
     * not gone: Fetch is disabled and the anchor removed. For child targets an already-removed
     * error counts as success; for the root target every error propagates. It also waits for
     * scripts, styles and any running preparation.
     */
    CompletableFuture<?> closeTarget(ScriptDevTools cdp) {
        stopping = true;
        forgetRequests(session);
        boolean ownerAlive = !gone && cdp != null && !cdp.isClosed();
        // Cleared before the command is sent, so a second closeTarget does not remove the anchor
        // again.
        String anchor = anchorRegistration; anchorRegistration = null;
        var fetchDisable = ownerAlive ? cdp.commandAsync(session, "Fetch.disable",
                new JSONObject(), 1500, false).handle((ignored, error) -> {
                    if (error == null || !isRoot()
                            && AdBlockScriptlets.isAlreadyRemovedError(error)) return null;
                    throw error instanceof java.util.concurrent.CompletionException completion
                            ? completion
                            : new java.util.concurrent.CompletionException(error);
                }) : CompletableFuture.<Void>completedFuture(null);
        var removeAnchor = ownerAlive && anchor != null
                ? cdp.commandAsync(session, "Page.removeScriptToEvaluateOnNewDocument",
                        AdBlockCosmetics.object("identifier", anchor), 1500, false)
                        .handle((ignored, error) -> {
                    if (error == null || !isRoot()
                            && AdBlockScriptlets.isAlreadyRemovedError(error)) return null;
                    throw error instanceof java.util.concurrent.CompletionException completion
                            ? completion
                            : new java.util.concurrent.CompletionException(error);
                }) : CompletableFuture.<Void>completedFuture(null);
        var scriptClose = scripts.close();
        var styleClose = styles.close();
        // 同时等待尚未结束的准备流程。
        var ownerClose = preparing.handle((ignored, error) -> null);
        return CompletableFuture.allOf(fetchDisable, removeAnchor,
                scriptClose, styleClose, ownerClose);
    }
    /**
     * The target vanished on its own: it is marked gone and stopping, its requests forgotten, and
     * scripts and styles told to drop state without sending commands.
     */
    void detached() {
        gone = true; stopping = true; forgetRequests(session); scripts.detached(); styles.detached();
    }
}

}
