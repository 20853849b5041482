/*
 * Runs user scripts inside the host browser's pages. It keeps one Session per page document and
 * one Instance per script running in a frame, and builds script configurations on a background
 * pool before handing them to ScriptEarlyRuntime. Each bridged Instance is driven by a pump on the
 * main looper: the pump gathers queued replies, value changes, cookie results and streamed body
 * chunks, sends them through ScriptBridgeWire, and passes the operations the page returns to
 * handle. Network transfers and downloads run on a second pool and post their outcomes back to the
 * main Handler. Epoch counters, together with currentPage and currentInstance, make work started
 * before a suspend, stop or resume drop out.
 */
package io.github.torvetia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The public entry points are primaryPage, document, navigation, session, snapshot and command.
 * Package-private hooks connect the early runtime, tabs and activities. Once close has run, the
 * entry points that check the closed flag return at once.
 */
public final class ScriptEngine {
    private final Context context;
    private final ScriptStore store;
    private final ModuleLog log;
    /**
     * Handler on the main looper. Results from both executors are posted here, and pumps, the
     * 8-second injection timeout and the 5-second evaluate timeout run on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads build script configurations for document, including dependency loading.
     */
    private final ExecutorService preparation;
    /**
     * Three threads run GM request transfers and downloads. The per-page limit of 8 in handle caps
     * registered requests, so several may wait here for a free thread.
     */
    private final ExecutorService network;
    /**
     * Set once by close. Its effect is permanent: no method clears it.
     */
    private boolean closed;
    /**
     * Sessions keyed weakly by page object, one per page document. documentSession creates them
     * and reuses them when document is called again for the same page.
     */
    private final Map<Object, Session> documents = new WeakHashMap<>();
    /**
     * The latest page reported by primaryPage for each contents. currentPage requires a session's
     * page to still be this one.
     */
    private final Map<Object, WeakReference<Object>> primaryPages = new WeakHashMap<>();
    private final ScriptTabData tabData = new ScriptTabData();
    /**
     * Created by the first notification operation and reused after that.
     */
    private ScriptNotifications notifications;
    /**
     * Optional hooks for finished downloads, notifications, opened tabs and clipboard writes. A
     * null hook is skipped.
     */
    BiConsumer<String, String> downloadObserver;
    BiConsumer<String, String> notificationObserver;
    BiConsumer<String, Object> tabObserver;
    Consumer<String> clipboardObserver;
    private final ChromeMcpHost mcpHost;
    private final BrowserMcpBridge browserMcp;
    private final ScriptMcp mcp;
    private final ScriptCookies cookies;
    /**
     * The single session treated as current for each contents. primaryPage swaps it when a
     * different page becomes primary.
     */
    private final Map<Object, Session> sessions = new WeakHashMap<>();
    /**
     * Platform details given to scripts through the early runtime: os, browser name, arch when the
     * ABI is recognised, and the app's versionName.
     */
    private final JSONObject platform;
    /**
     * Runtime source assembled once, in the constructor, from bundled resources.
     */
    private final String runtime;
    /**
     * Early-injection runtime. It gets the runtime source, the platform details and a reference to
     * this engine.
     */
    private final ScriptEarlyRuntime early;

    /**
     * Streaming state for the body of one GM request. The network thread writes into stream, and
     * drainResponses on the main thread takes chunks out as xhrData or downloadData replies.
     */
    static final class NetworkResponse {
        final String script;
        final String id;
        final String mime;
        final ScriptNetwork.Cancellation cancel;
        final ScriptResponseStream stream;
        /**
         * True for a returnBody download. Its final reply is completion, filled in by
         * finishDownload, rather than an xhr result built from the stream.
         */
        boolean download;
        JSONObject completion;
        /**
         * Set once the headers event has been queued, or set up front for downloads.
         * drainResponses sends no body chunk before this unless the stream already failed.
         */
        boolean headersQueued;
        /**
         * Byte offset of the next chunk. It grows by each chunk's length, so the page can place
         * the data in order.
         */
        long offset;

        NetworkResponse(String script, String id, String mime,
                ScriptNetwork.Cancellation cancel, int timeoutMillis,
                Runnable wake) {
            this(script, id, mime, cancel, timeoutMillis, false, wake);
        }

        NetworkResponse(String script, String id, String mime,
                ScriptNetwork.Cancellation cancel, int timeoutMillis,
                boolean decode, Runnable wake) {
            this.script = script;
            this.id = id;
            this.mime = mime;
            this.cancel = cancel;
            // The stream gets the cancellation, the timeout, the decode flag and the wake callback
            // that schedules a pump when data arrives.
            stream = new ScriptResponseStream(cancel, timeoutMillis, decode, wake);
        }

        /**
         * exchange uses this to choose a zero pump delay. It requires that the request is not
         * cancelled, that headers were queued or a failure was recorded, and that stream.ready
         * agrees. The ready flag passed is always true for xhr, but true for downloads only once
         * completion is set.
         */
        boolean ready() {
            return !cancel.cancelled && (headersQueued || stream.failure != null)
                    && stream.ready(!download || completion != null);
        }
    }

    /**
     * A cookie list result held until the next pump. There materializeCookieRead checks
     * authorization again and filters rawCookies for the script.
     */
    private record PendingCookieRead(String requestId, String scriptId,
            JSONArray rawCookies, ScriptCookieQuery query,
            boolean allowHttpOnlyAtRequest) {
    }

    /**
     * A tab a script opened, kept under the handle the page chose. The weak reference does not
     * keep the tab alive, and pump turns a closed tab into a tabClosed event.
     */
    private static final class OwnedTab {
        final String script;
        final WeakReference<Object> tab;

        OwnedTab(String script, Object tab) {
            this.script = script;
            this.tab = new WeakReference<>(tab);
        }
    }

    /**
     * Builds a wake callback that network threads may call. The AtomicBoolean allows only one
     * main-thread post to be outstanding, so a burst of stream writes causes one pump wake until
     * that post has run.
     */
    private Runnable streamWaker(Instance session) {
        AtomicBoolean pending = new AtomicBoolean();
        return () -> {
            if (pending.compareAndSet(false, true)) {
                main.post(() -> {
                    pending.set(false);
                    wakePumpNow(session);
                });
            }
        };
    }

    /**
     * Creates the executors, the MCP host and bridge, cookie access, platform details and runtime
     * source, then starts the early runtime and restores persisted MCP settings.
     */
    ScriptEngine(Application application, ScriptStore store,
            ModuleLog log) throws Exception {
        preparation = Executors.newFixedThreadPool(2, ReloadWorkers.named("Script-prep"));
        network = Executors.newFixedThreadPool(3, ReloadWorkers.named("Script-network"));
        this.log = log;
        context = application;
        this.store = store;
        // ScriptMcp needs the change callback when it is constructed, but that callback must reach
        // the same ScriptMcp. The one-slot array is filled after construction, and calls made
        // before then are ignored.
        final ScriptMcp[] holder = new ScriptMcp[1];
        Runnable changed = () -> {
            ScriptMcp value = holder[0];
            if (value != null) value.notifyChanged();
        };
        // The MCP host sees the contents of the current sessions, copied into a new list on each
        // call.
        mcpHost = new ChromeMcpHost(() -> new ArrayList<>(sessions.keySet()), changed);
        browserMcp = new BrowserMcpBridge(main, mcpHost, changed);
        mcp = new ScriptMcp(main, new ScriptMcp.Access() {
            @Override public boolean allowed(Object owner, String script) {
                // MCP access requires MCP to be on and the caller to be a current, non-incognito
                // Instance. The script must also be authorized and grant GM_mcp or GM.mcp.
                if (!ScriptEngine.this.mcp.enabled() || !(owner instanceof Instance)) return false;
                Instance instance = (Instance) owner;
                if (!currentInstance(instance)) return false;
                Object contents = instance.contents();
                if (contents == null || ChromeHost.incognito(contents)) return false;
                ScriptStore.Entry entry = authorized(instance, script);
                return entry != null && grant(entry.script, "GM_mcp", "GM.mcp");
            }

            @Override public String url(Object owner) {
                return ((Instance) owner).url;
            }

            // Outgoing MCP messages become ordinary queued replies and wake the pump.
            @Override public void send(Object owner, JSONObject message) {
                enqueueReply((Instance) owner, message);
            }

            // Drops queued mcpCall messages that have not been sent yet. A null script or id
            // matches every script or call.
            @Override public void cancel(Object owner, String script, String id) {
                ((Instance) owner).replies.removeIf(message ->
                        "mcpCall".equals(message.optString("event"))
                                && (script == null || script.equals(message.optString("script")))
                                && (id == null || id.equals(message.optString("callId"))));
            }
        }, browserMcp, new ScriptMcp.SettingsStore() {
            @Override public McpSettings load() {
                return store.mcpSettings();
            }

            @Override public void save(McpSettings settings) {
                store.saveMcpSettings(settings);
            }
        }, null);
        holder[0] = mcp;
        cookies = new ScriptCookies();
        platform = new JSONObject().put("os", "android").put("browserName", "Chrome");
        // The first ABI for the process's bitness decides arch. For example, a 64-bit process
        // listing arm64-v8a first reports arm64, and an unrecognised ABI leaves arch out.
        String[] abis = android.os.Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS
                : Build.SUPPORTED_32_BIT_ABIS;
        if (abis.length > 0) {
            String arch = switch (abis[0]) {
                case "arm64-v8a" -> "arm64";
                case "armeabi-v7a", "armeabi" -> "arm";
                case "x86" -> "x86-32";
                case "x86_64" -> "x86-64";
                case "mips" -> abis[0];
                case "mips64" -> abis[0];
                default -> "";
            };
            if (!arch.isEmpty()) platform.put("arch", arch);
        }
        // If the package cannot be found, browserVersion is simply left out.
        try {
            platform.put("browserVersion", application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Each placeholder in userscripts.js is replaced by a bundled resource, and a missing
        // resource fails construction. Each replace runs over the whole text built so far, so the
        // order matters if an inserted resource contains a later placeholder.
        runtime = runtimeResource("userscripts.js").replace(
                "__SAFE_GLOBALS__", runtimeResource("sandbox-safe.js"))
                .replace("__GLOBAL_WRAPPER__", runtimeResource("sandbox-global.js"))
                .replace("__GM_VALUES__", runtimeResource("violentmonkey/gm-values.js"))
                .replace("__GM_REQUESTS__", runtimeResource("violentmonkey/requests.js"))
                .replace("__GM_HOST__", runtimeResource("android-gm-bridge.js"))
                .replace("__GM_PAGE__", runtimeResource("android-gm-page.js"))
                .replace("__GM_BROWSER__", runtimeResource("android-gm-browser.js"))
                .replace("__GM_DOWNLOAD__", runtimeResource("android-gm-download.js"))
                .replace("__GM_COOKIE__", runtimeResource("android-gm-cookie.js"))
                .replace("__GM_TABS__", runtimeResource("violentmonkey/tabs.js"))
                .replace("__GM_NOTIFICATIONS__", runtimeResource("violentmonkey/notifications.js"))
                .replace("__GM_API__", runtimeResource("violentmonkey/gm-api.js"))
                .replace("__GM_API_WRAPPER__", runtimeResource("violentmonkey/gm-api-wrapper.js"));
        early = new ScriptEarlyRuntime(store, this, runtime, platform);
        mcp.attachLog(log);
        // A failure while restoring MCP state is only logged, so the engine still starts.
        try {
            mcp.restorePersisted();
            if (mcp.enabled()) {
                Log.i("Torvetia", "MCP_AUTO_START lan=" + mcp.lanEnabled()
                        + " port=" + mcp.httpPort());
            }
        } catch (Throwable t) {
            Log.i("Torvetia", "MCP_AUTO_START_FAILED " + t.getMessage());
        }
    }

    public ScriptEngine(Application application, ScriptStore store) throws Exception {
        this(application, store, new ModuleLog());
    }

    /**
     * Reads a classpath resource under the package path as UTF-8 text, 4 KiB at a time. It throws
     * IllegalStateException when the resource is absent.
     */
    static String runtimeResource(String name) throws Exception {
        try (var input = ScriptEngine.class.getResourceAsStream("/io/github/torvetia/" + name)) {
            if (input == null) throw new IllegalStateException("Missing userscript resource: " + name);
            var output = new ByteArrayOutputStream();
            var buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Records which page object is now primary for contents and reconciles sessions. With the
     * global switch off, every session for it is stopped. Otherwise the previous session is
     * suspended, and a live session already built for the new page is made current again.
     */
    public void primaryPage(Object contents, Object page) {
        if (closed) return;
        early.observe(contents);
        primaryPages.put(contents, new WeakReference<>(page));
        Session primary = sessions.get(contents);
        Session standalone = documents.get(page);
        // With the global switch off, both the current session and any separate session for the
        // new page are stopped, and the contents keeps no current session.
        if (!store.allowed("global")) {
            if (primary != null) {
                stopPage(primary);
            }
            if (standalone != null && standalone != primary) stopPage(standalone);
            sessions.remove(contents);
            return;
        }
        // The same session on both sides, or no session on either, means nothing changed.
        if (primary == standalone) return;
        if (primary != null) {
            // Suspending, unlike stopping, leaves the old session able to resume if its page
            // becomes primary again.
            suspendPage(primary);
        }
        sessions.remove(contents);
        // A session built earlier for this page is reused only if it was not stopped and still
        // belongs to the same contents.
        if (standalone != null && !standalone.stopped && standalone.contents.get() == contents) {
            sessions.put(contents, standalone);
            standalone.suspended = false;
            // Bumping the epochs makes callbacks from the suspended period drop out. Each live
            // child gets a fresh pump, and revision -1 makes that pump recompute value
            // differences.
            standalone.epoch++;
            for (Instance child : standalone.children) {
                if (!child.stopped) {
                    child.suspended = false;
                    child.epoch++;
                    child.revision = -1L;
                    restoreMcp(child);
                    int epoch = child.epoch;
                    main.post(() -> pump(child, epoch));
                }
            }
            // A stale failure is cleared only for sessions that had already dispatched scripts.
            if (standalone.dispatched) {
                standalone.failure = null;
                Log.i("Torvetia", "US_PAGE_RESUMED");
            }
        }
    }

    /**
     * Entry point for a document load. After primaryPage it creates or reuses the page session,
     * records every runnable script, and sends content scripts to preparation. Scripts handled by
     * the early runtime attach later through attachEarly.
     */
    public void document(Object contents, Object page, Object frame, String url)
            throws Exception {
        // Non-web URLs and incognito contents are skipped.
        if (closed || UserScript.webUri(url) == null || ChromeHost.incognito(contents)) return;
        primaryPage(contents, page);
        if (!store.allowed("global")) return;
        Session session = documentSession(contents, page, frame, url);
        // runtimeStarted makes the rest run once per session, even if document is called again for
        // the same page.
        if (session.runtimeStarted || session.stopped) return;
        session.runtimeStarted = true;
        session.dispatched = true;
        List<ScriptStore.Entry> content = new ArrayList<>();
        for (ScriptStore.Entry entry : store.all()) {
            // Matching uses initialUrl, the URL the session was created with.
            if (!store.runnable(entry, session.initialUrl)) continue;
            session.sources.put(entry.id, entry.script.source);
            session.expectedIds.add(entry.id);
            // Scripts handled by the early runtime, or already running in a main-frame Instance,
            // are tracked but not prepared here.
            if (entry.script.earlyRuntime() || hasMainFrameChild(session, entry.id)) continue;
            content.add(entry);
        }
        if (session.expectedIds.isEmpty()) return;
        // early.attach runs even when every matched script is early-runtime, so those can attach.
        // It is skipped only when nothing matched.
        early.attach(contents);
        if (content.isEmpty()) return;
        // While preparing is set, suspendPage stops the session instead of suspending it.
        session.preparing = true;
        int epoch = session.epoch;
        // Configurations, including dependency loading, are built off the main thread. Successes
        // and failures go into parallel lists whose indexes line up.
        preparation.submit(() -> {
            List<ScriptStore.Entry> scripts = new ArrayList<>();
            List<JSONObject> configurations = new ArrayList<>();
            List<String> failedIds = new ArrayList<>();
            List<String> failures = new ArrayList<>();
            for (ScriptStore.Entry script : content) {
                // The cancellation is aborted by suspendPage and stopPage. The task then quits
                // between scripts and posts nothing back.
                if (session.preparation.cancelled) return;
                try {
                    JSONObject configuration = configuration(script, session.preparation);
                    if (configuration.has("error")) {
                        failedIds.add(script.id);
                        failures.add(configuration.getString("error"));
                    } else {
                        scripts.add(script);
                        configurations.add(configuration);
                    }
                } catch (Exception error) {
                    failedIds.add(script.id);
                    // An unexpected exception becomes a per-script error naming the exception's
                    // simple class.
                    failures.add("准备失败 · " + error.getClass().getSimpleName());
                }
            }
            // Results are applied on the main thread only if the global switch is on and the
            // session is still the current page in the same epoch. Otherwise the whole session is
            // stopped.
            main.post(() -> {
                session.preparing = false;
                if (!store.allowed("global")
                        || !currentPage(session) || epoch != session.epoch) {
                    stopPage(session);
                    return;
                }
                // The parallel failure lists are turned into per-script preparation errors, which
                // snapshot reports.
                for (int index = 0; index < failedIds.size(); index++) {
                    session.prepErrors.put(failedIds.get(index), failures.get(index));
                }
                for (int index = 0; index < scripts.size(); index++) {
                    ScriptStore.Entry script = scripts.get(index);
                    // A main-frame Instance may have attached during preparation. Its script is
                    // then not queued for a second injection.
                    if (!hasMainFrameChild(session, script.id)) {
                        session.deferredContentConfigs.put(script.id, configurations.get(index));
                    }
                }
                dispatchDeferredContent(session, epoch);
            });
        });
    }

    /**
     * True when a live Instance in the main frame already runs the script id.
     */
    private static boolean hasMainFrameChild(Session session, String id) {
        for (Instance child : session.children) {
            if (!child.stopped && child.earlyHandle.mainFrame()
                    && child.earlyHandle.entry.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the early runtime connects for contents. It retries pending content injections
     * of the current, active session.
     */
    void onEarlyConnected(Object contents) {
        if (closed || contents == null) return;
        Session session = sessions.get(contents);
        if (session != null && !session.stopped && !session.suspended
                && !session.deferredContentConfigs.isEmpty()) {
            dispatchDeferredContent(session, session.epoch);
        }
    }

    /**
     * Resumes suspended children whose early frames are live again. Each gets a new epoch,
     * revision -1, an mcpRestore notice and a fresh pump.
     */
    void onEarlyFrameRestored(Object contents) {
        if (closed || contents == null || !store.allowed("global")) return;
        Session session = sessions.get(contents);
        if (session == null || session.stopped || session.suspended) return;
        for (Instance child : new ArrayList<>(session.children)) {
            if (!child.stopped && child.suspended && child.earlyHandle.live()) {
                child.suspended = false;
                child.epoch++;
                child.revision = -1L;
                restoreMcp(child);
                int epoch = child.epoch;
                main.post(() -> pump(child, epoch));
            }
        }
    }

    /**
     * Cancels the 8-second injection deadline, if one is pending.
     */
    private void clearDeferredTimeout(Session session) {
        if (session.deferredTimeout == null) return;
        main.removeCallbacks(session.deferredTimeout);
        session.deferredTimeout = null;
    }

    /**
     * Injects prepared content scripts once the page's time origin is known and the early runtime
     * is free. It retries until each script is injected or dropped, under one 8-second deadline
     * per wait.
     */
    private void dispatchDeferredContent(Session session, int epoch) {
        if (closed || session.epoch != epoch || session.stopped || session.suspended
                || session.deferredContentConfigs.isEmpty() || !store.allowed("global")
                || !currentPage(session)) return;
        Object contents = session.contents.get();
        if (contents == null) return;
        early.attach(contents);
        // Drops scripts that meanwhile got a main-frame Instance.
        for (Iterator<String> iterator =
                session.deferredContentConfigs.keySet().iterator(); iterator.hasNext(); ) {
            if (hasMainFrameChild(session, iterator.next())) iterator.remove();
        }
        if (session.deferredContentConfigs.isEmpty()) {
            clearDeferredTimeout(session);
            return;
        }
        // Nothing is injected while the time origin is unknown or the early runtime is busy. The
        // queue then waits for the next retry.
        if (session.timeOrigin != null && !early.busy(contents)) {
            for (Iterator<Map.Entry<String, JSONObject>> iterator =
                    session.deferredContentConfigs.entrySet().iterator();
                    iterator.hasNext(); ) {
                Map.Entry<String, JSONObject> entry = iterator.next();
                ScriptStore.Entry script = store.find(entry.getKey());
                // 已注入或不再可运行的脚本出队；其余等待重试或 8 秒超时。
                if (script == null || !store.runnable(script, session.initialUrl)
                        || early.injectContentNow(contents, script, entry.getValue(),
                            session.timeOrigin)) {
                    iterator.remove();
                }
            }
        }
        if (session.deferredContentConfigs.isEmpty()) {
            clearDeferredTimeout(session);
            return;
        }
        // Starts reading the time origin if it is still unknown. Its callback calls this method
        // again once the value arrives.
        if (session.timeOrigin == null) readTimeOrigin(session);
        early.retrySoon(contents);
        // Only one deadline exists per wait, so later calls in the same wait do not push it back.
        if (session.deferredTimeout != null) return;
        // On expiry, every script still queued gets early.status as its preparation error and is
        // dropped, so snapshot can show why it never ran.
        session.deferredTimeout = () -> {
            session.deferredTimeout = null;
            if (closed || session.epoch != epoch || session.stopped
                    || session.suspended || session.deferredContentConfigs.isEmpty()) {
                return;
            }
            String reason = early.status(contents);
            for (String id : session.deferredContentConfigs.keySet()) {
                session.prepErrors.put(id, reason);
            }
            session.deferredContentConfigs.clear();
        };
        main.postDelayed(session.deferredTimeout, 8000L);
    }

    /**
     * State for one page document: weak links to its page, contents and frame, the scripts
     * expected to run, the per-frame Instances and the queue of injections still pending.
     */
    public static final class Session {
        /**
         * Identifies the session in the snapshots given to the UI.
         */
        public final String token = UUID.randomUUID().toString();
        /**
         * Weak references, so a session never keeps a page, tab contents or frame alive. A cleared
         * reference makes currentPage return false.
         */
        private final WeakReference<Object> page;
        private final WeakReference<Object> contents;
        private final WeakReference<Object> frame;
        /**
         * initialUrl decides which scripts are runnable. url follows same-origin navigations
         * whenever currentPage reads the frame.
         */
        public String initialUrl;
        public String url;
        /**
         * Script id to source for every script expected or running in this page.
         */
        public final Map<String, String> sources = new HashMap<>();
        /**
         * Aborted on suspend or stop, so a running preparation task quits between scripts.
         */
        private final ScriptNetwork.Cancellation preparation =
                new ScriptNetwork.Cancellation();
        private final List<Instance> children = new ArrayList<>();
        /**
         * Ids reported by snapshot, including scripts that never produced an Instance.
         */
        private final List<String> expectedIds = new ArrayList<>();
        private final Map<String, String> prepErrors = new HashMap<>();
        /**
         * Prepared content configurations waiting for injection, kept in preparation order.
         */
        private final Map<String, JSONObject> deferredContentConfigs = new LinkedHashMap<>();
        private boolean runtimeStarted;
        private boolean dispatched;
        private boolean preparing;
        /**
         * Incremented on suspend, stop and resume. Delayed work that captured an older value is
         * ignored.
         */
        private int epoch;
        /**
         * performance.timeOrigin of the frame. Early handles must belong to this value, which ties
         * them to this document.
         */
        private Double timeOrigin;
        /**
         * Prevents a second read from starting while one is still in flight.
         */
        private boolean timeOriginPending;
        private Runnable deferredTimeout;
        private boolean stopped;
        private boolean suspended;
        /**
         * Reason shown to the user when the session stopped, for example when the page was left
         * during preparation.
         */
        public String failure;

        Session(Object contents, Object page, Object frame, String url) {
            this.page = new WeakReference<>(page);
            this.contents = new WeakReference<>(contents);
            this.frame = new WeakReference<>(frame);
            initialUrl = url;
            this.url = url;
        }
    }

    /**
     * One script run in one frame, owned by a Session. It holds the bridge queues, plus the
     * requests, downloads, responses, cookie operations and tabs started from it.
     */
    static final class Instance {
        final Session parent;
        final Map<String, String> sources = new HashMap<>();
        /**
         * Keyed by scriptId + ':' + request id. pump aborts entries whose script is no longer
         * authorized.
         */
        final Map<String, ScriptNetwork.Cancellation> requests = new HashMap<>();
        final Map<String, ScriptDownloadStream> downloads = new HashMap<>();
        final Map<String, NetworkResponse> responses = new HashMap<>();
        final Map<String, JSONObject> valueSnapshots = new HashMap<>();
        /**
         * Cancel actions for cookie operations still in flight, keyed by request id.
         */
        final Map<String, Runnable> cookieRequests = new HashMap<>();
        final List<PendingCookieRead> pendingCookieReads = new ArrayList<>();
        /**
         * Messages waiting for the next exchange. They are removed only after the page
         * acknowledges the batch that carried them.
         */
        final List<JSONObject> replies = new ArrayList<>();
        final Map<String, OwnedTab> tabs = new HashMap<>();
        // 菜单命令按此路由找到发出它的框架实例。
        final String menuRoute = UUID.randomUUID().toString();
        final ScriptEarlyRuntime.Handle earlyHandle;
        // 有早注入句柄时沿用其 token，否则随机生成。
        String token;
        final String initialUrl;
        /**
         * Whether the script needs the page bridge at all. Non-bridge instances are not woken on
         * demand and only exchange an empty payload on a 5-second cycle.
         */
        final boolean bridge;
        String url;
        /**
         * Highest request id handled so far. handle ignores ids at or below it.
         */
        long sequence;
        /**
         * Counter that names each exchange on the wire.
         */
        long wireSequence;
        /**
         * Last batch number the page reported. Errors and logs are recorded only when it grows.
         */
        long batch;
        /**
         * Value revision last acknowledged. -1 forces the next pump to compute value differences.
         */
        long revision = -1;
        /**
         * Number carried by each urlchange event, one higher each time.
         */
        long navigation;
        int epoch;
        /**
         * Exchanges in a row that got no answer. At 3 the failure text asks the user to wait, and
         * any answer resets it.
         */
        int missedCallbacks;
        boolean stopped;
        boolean suspended;
        /**
         * True while an exchange waits for the page. pump returns early, and wakes set wakePending
         * instead.
         */
        boolean exchanging;
        /**
         * Asks for a zero-delay pump right after the current exchange completes.
         */
        boolean wakePending;
        String failure;
        /**
         * The single pump posted for this instance. It is kept so it can be replaced or cancelled.
         */
        Runnable scheduledPump;

        Instance(Session parent, ScriptEarlyRuntime.Handle handle,
                String initialUrl, boolean bridge) {
            this.parent = parent;
            earlyHandle = handle;
            token = handle == null ? UUID.randomUUID().toString() : handle.token;
            this.initialUrl = initialUrl;
            url = initialUrl;
            this.bridge = bridge;
        }

        /**
         * Null once the session's contents has been collected.
         */
        Object contents() {
            return parent == null ? null : parent.contents.get();
        }
    }

    /**
     * Returns whether the session is still the live primary document of its contents. The mapped
     * page, the main frame, the frame being alive and active, the tab not being destroyed or
     * incognito, and a same-origin frame URL are all checked. As a side effect the frame URL is
     * stored in session.url. Any reflection error counts as not current.
     */
    private boolean currentPage(Session session) {
        if (closed || session == null || session.stopped || session.suspended) return false;
        try {
            Object contents = session.contents.get();
            Object frame = session.frame.get();
            WeakReference<Object> mapped = primaryPages.get(contents);
            if (contents == null || frame == null || session.page.get() == null ||
                    mapped == null || mapped.get() != session.page.get() ||
                    sessions.get(contents) != session || ChromeHost.destroyed(contents)
                    || ChromeHost.incognito(contents) || ChromeHost.mainFrame(contents) != frame ||
                    ChromeHost.nativePointer(frame) == 0 || !ChromeHost.active(frame)) {
                return false;
            }
            var url = ChromeHost.frameUrl(frame);
            if (!UserScript.sameOrigin(session.initialUrl, url)) return false;
            session.url = url;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * An Instance is current when its session is current, the time origin is known and its early
     * handle belongs to it, and the handle's URL keeps the origin of initialUrl. A URL change
     * found here is passed on to updateUrl.
     */
    private boolean currentInstance(Instance child) {
        if (closed || child == null || child.stopped || child.suspended) return false;
        try {
            Session parent = child.parent;
            if (parent == null || !currentPage(parent) || parent.timeOrigin == null ||
                    !child.earlyHandle.belongs(parent.timeOrigin)) return false;
            String url = child.earlyHandle.currentUrl();
            if (!UserScript.sameOrigin(child.initialUrl, url)) return false;
            updateUrl(child, url);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * On a committed navigation of the session's own page, currentPage runs only to refresh
     * session.url. Its result is not used.
     */
    public void navigation(Object contents, Object navigation) throws Exception {
        if (!ChromeHost.committedNavigation(navigation)) return;
        Session session = sessions.get(contents);
        if (session == null || ChromeHost.committedPage(navigation) != session.page.get()) return;
        currentPage(session);
    }

    /**
     * Records a new URL for the instance. For bridged instances it also queues a urlchange event
     * with oldUrl, url and the next navigation number.
     */
    private void updateUrl(Instance child, String url) throws Exception {
        if (url.equals(child.url)) return;
        String oldUrl = child.url;
        child.url = url;
        if (!child.bridge) return;
        int captured = 0;
        // If any page-realm instance in the same live frame grants window.onurlchange, only the
        // first such instance queues the event. The others just update url.
        if (child.earlyHandle.realm.equals("page")) {
            for (Instance other : child.parent.children) {
                if (!other.stopped && other.earlyHandle.realm.equals("page")
                        && other.earlyHandle.sameFrame(child.earlyHandle)
                        && other.earlyHandle.live()
                        && grant(other.earlyHandle.entry.script, "window.onurlchange")) {
                    if (other != child) return;
                    break;
                }
            }
        }
        JSONObject coalesced = null;
        for (JSONObject queued : child.replies) {
            if ("urlchange".equals(queued.optString("event"))) {
                captured++;
                coalesced = queued;
            }
        }
        // 积压达到 32 个 urlchange 时，把最新排队的一个并入本次事件。
        if (captured >= 32 && coalesced != null) {
            // Example: 32 urlchange events are queued and the newest runs from y to z. That event
            // is removed, and the new event runs from y to the current URL, so the queue stays at
            // 32 and the chain of URLs stays unbroken.
            oldUrl = coalesced.getString("oldUrl");
            child.replies.remove(coalesced);
        }
        // The event is queued and the pump woken. The navigation number rises by one on each event
        // sent.
        enqueueReply(child, new JSONObject()
                .put("event", "urlchange").put("navigation", ++child.navigation)
                .put("oldUrl", oldUrl).put("url", url));
    }

    /**
     * Pauses a session when another page becomes primary. Children are suspended first, then the
     * session's epoch, preparation and injection deadline are invalidated.
     */
    private void suspendPage(Session session) {
        // Runs even for a session that is already suspended or stopped. suspendInstance itself
        // skips children that are already suspended or stopped.
        for (Instance child : session.children) suspendInstance(child);
        if (session.suspended || session.stopped) return;
        session.suspended = true;
        session.epoch++;
        session.preparation.abort();
        clearDeferredTimeout(session);
        // A session whose content scripts are still being prepared is stopped, not suspended,
        // with a reload hint.
        if (session.preparing) {
            session.stopped = true;
            session.failure = "准备期间页面已离开，请刷新页面";
        }
    }

    /**
     * Pauses one instance. Its pump and cookie work are cancelled, notifications and MCP are
     * released, and each in-flight request is aborted with an error reply queued. Queued replies,
     * value snapshots and tabs are kept for a later resume.
     */
    private void suspendInstance(Instance child) {
        if (child.suspended || child.stopped) return;
        child.suspended = true;
        child.epoch++;
        clearPump(child);
        cancelCookies(child);
        if (notifications != null) notifications.leave(child, false);
        mcp.leave(child);
        // Request keys are 'scriptId:id'. The part after the first colon is the id the page waits
        // on.
        for (Map.Entry<String, ScriptNetwork.Cancellation> entry : child.requests.entrySet()) {
            entry.getValue().abort();
            try {
                child.replies.add(new JSONObject()
                        .put("id", entry.getKey().split(":", 2)[1])
                        .put("error", "页面已离开，请求已取消"));
            } catch (Exception ignored) {
            }
        }
        child.requests.clear();
        child.downloads.clear();
        child.responses.clear();
    }

    /**
     * Ends a session and all its children for good, and discards queued injections.
     */
    private void stopPage(Session session) {
        for (Instance child : session.children) stopInstance(child);
        session.stopped = true;
        session.epoch++;
        session.preparation.abort();
        clearDeferredTimeout(session);
        session.deferredContentConfigs.clear();
    }

    /**
     * Ends an instance for good. Unlike suspendInstance it also drops queued replies, pending
     * cookie reads, owned tabs and value snapshots, and in-flight requests are aborted without
     * error replies.
     */
    private void stopInstance(Instance child) {
        child.stopped = true;
        child.epoch++;
        clearPump(child);
        cancelCookies(child);
        child.pendingCookieReads.clear();
        if (notifications != null) notifications.leave(child, true);
        mcp.leave(child);
        for (ScriptNetwork.Cancellation cancellation : child.requests.values()) {
            cancellation.abort();
        }
        child.requests.clear();
        child.downloads.clear();
        child.responses.clear();
        child.replies.clear();
        child.tabs.clear();
        child.valueSnapshots.clear();
    }

    /**
     * Returns the store entry only when the instance is current and the script still exists, is
     * runnable at the instance's initialUrl and has the same source as the running copy. Otherwise
     * it returns null. handle checks this before every operation.
     */
    private ScriptStore.Entry authorized(Instance child, String id) {
        if (!currentInstance(child)) return null;
        ScriptStore.Entry entry = store.find(id);
        return entry == null || !store.runnable(entry, child.initialUrl)
                || !entry.script.source.equals(child.sources.get(id)) ? null : entry;
    }

    /**
     * Runs every pending cookie cancel action and queues an error reply for each. Its message
     * notes that writes already sent may have taken effect. Held list results are answered with a
     * discard error.
     */
    private void cancelCookies(Instance child) {
        for (Map.Entry<String, Runnable> entry : child.cookieRequests.entrySet()) {
            entry.getValue().run();
            try {
                child.replies.add(new JSONObject().put("id", entry.getKey()).put("error",
                        "页面已离开，Cookie 操作已取消；已发送的写入或删除可能已生效"));
            } catch (Exception ignored) {
            }
        }
        child.cookieRequests.clear();
        for (PendingCookieRead pending : child.pendingCookieReads) {
            try {
                child.replies.add(new JSONObject().put("id", pending.requestId).put("error",
                        "页面已离开，Cookie 结果已丢弃"));
            } catch (Exception ignored) {
            }
        }
        child.pendingCookieReads.clear();
    }

    /**
     * Built at pump time rather than when the cookies arrived. A script disabled or edited in
     * between therefore gets an error, and HttpOnly cookies need both the request-time flag and
     * the current setting.
     */
    private JSONObject materializeCookieRead(Instance child, PendingCookieRead pending)
            throws Exception {
        JSONObject message = new JSONObject().put("id", pending.requestId);
        ScriptStore.Entry entry = authorized(child, pending.scriptId);
        if (entry == null) {
            message.put("error", "脚本已停用、修改或删除");
            return message;
        }
        boolean httpOnly = pending.allowHttpOnlyAtRequest
                && store.cookieHttpOnly(pending.scriptId);
        return message.put("result", ScriptCookies.select(pending.rawCookies,
                entry.script, pending.query, httpOnly));
    }

    /**
     * Starts a GM cookie list or mutation for one request. The reply is queued later by the
     * callback, which is why handle returns without adding it.
     */
    private void cookieRequest(Instance child, ScriptStore.Entry entry,
            JSONObject data, JSONObject reply) throws Exception {
        if (!grant(entry.script, "GM_cookie", "GM.cookie")) {
            throw new IllegalArgumentException("未授权的 Cookie 操作");
        }
        String method = data.getString("method");
        boolean list = "list".equals(method);
        JSONObject details = data.getJSONObject("details");
        // Copies details into a plain map for the query or mutation object.
        Map<String, Object> values = new HashMap<>();
        for (Iterator<String> keys = details.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, details.get(key));
        }
        boolean httpOnly = store.cookieHttpOnly(entry.id);
        // Cookie names the user excluded for this script are filtered out.
        Predicate<String> allowed =
                name -> !store.excluded(entry.id, name);
        ScriptCookieQuery query = list ? new ScriptCookieQuery(
                entry.script, child.url, values, allowed) : null;
        ScriptCookieMutation mutation = list ? null : new ScriptCookieMutation(
                method, entry.script, child.url, values, allowed, httpOnly);
        // At most 4 cookie operations may be in flight across all instances of the page.
        if (documentCount(child, instance -> instance.cookieRequests.size()) >= 4) {
            throw new IllegalStateException("每页最多 4 个并发 Cookie 操作");
        }
        String id = reply.getString("id");
        int epoch = child.epoch;
        // The callback may run inside cookies.list or mutate. The flag stops an operation that
        // already finished from being stored as pending.
        boolean[] deliveredSynchronously = {false};
        ScriptCookies.Callback callback = (raw, error) -> {
            deliveredSynchronously[0] = true;
            child.cookieRequests.remove(id);
            // Results for an older epoch or a non-current instance are dropped.
            if (child.epoch != epoch || !currentInstance(child)) return;
            try {
                if (authorized(child, entry.id) == null) {
                    throw new IllegalStateException("脚本已停用、修改或删除");
                }
                if (error != null) throw new IllegalStateException(error);
                // List results are held as PendingCookieRead and filtered at the next pump by
                // materializeCookieRead.
                if (list) {
                    child.pendingCookieReads.add(new PendingCookieRead(
                            id, entry.id, raw, query, httpOnly));
                    wakePumpNow(child);
                    return;
                }
            } catch (Throwable rejected) {
                // Any failure replaces a possible result with an error. A throwable that is not an
                // Exception, or one without a message, gets the generic message.
                reply.remove("result");
                try {
                    reply.put("error", rejected instanceof Exception
                            && rejected.getMessage() != null
                            ? rejected.getMessage() : "Cookie 操作失败");
                } catch (Exception ignored) {
                }
            }
            enqueueReply(child, reply);
        };
        Runnable cancel = list
                ? cookies.list(child.contents(), query, callback)
                : cookies.mutate(child.contents(), mutation, entry.script,
                        allowed, () -> {
                            if (child.epoch != epoch) {
                                throw new IllegalStateException("页面已离开，Cookie 操作已取消");
                            }
                            ScriptStore.Entry current = authorized(child, entry.id);
                            if (current == null) {
                                throw new IllegalStateException("脚本已停用、修改或删除");
                            }
                            mutation.authorize(current.script, allowed,
                                    httpOnly && store.cookieHttpOnly(entry.id));
                        }, callback);
        // Only operations still running keep their cancel action, so cancelCookies can reach them.
        if (!deliveredSynchronously[0]) child.cookieRequests.put(id, cancel);
    }

    /**
     * Cancels any scheduled pump and resets the exchange flags. Used on suspend and stop.
     */
    private void clearPump(Instance child) {
        if (child.scheduledPump != null) main.removeCallbacks(child.scheduledPump);
        child.scheduledPump = null;
        child.exchanging = false;
        child.wakePending = false;
    }

    /**
     * Replaces any pending pump with one that runs after delay. Nothing is scheduled if the epoch
     * changed or the instance is paused or stopped.
     */
    private void schedulePump(Instance child, int epoch, long delay) {
        if (child.epoch != epoch || child.stopped || child.suspended) return;
        // 每个框架只保留一个待执行的 pump；新的调度替换旧的。
        if (child.scheduledPump != null) main.removeCallbacks(child.scheduledPump);
        child.scheduledPump = () -> {
            child.scheduledPump = null;
            pump(child, epoch);
        };
        main.postDelayed(child.scheduledPump, delay);
    }

    /**
     * Asks for an immediate pump. During an exchange it only sets wakePending, and exchange's
     * callback then schedules with zero delay.
     */
    private void wakePumpNow(Instance child) {
        if (closed || child == null || child.stopped || child.suspended || !child.bridge) return;
        if (child.exchanging) {
            child.wakePending = true;
            return;
        }
        schedulePump(child, child.epoch, 0L);
    }

    /**
     * Every reply added through here wakes the pump. Replies added directly to the list wait for
     * the next scheduled pump.
     */
    private void enqueueReply(Instance child, JSONObject reply) {
        child.replies.add(reply);
        wakePumpNow(child);
    }

    /**
     * Other instances running the script are woken so their next pump picks up the new values. The
     * writer is skipped, since its own reply already carries the patch.
     */
    private void wakeSessionsForValues(String scriptId, Instance writer) {
        // 值写入后唤醒运行同一脚本的其他框架。
        for (Session session : new ArrayList<>(sessions.values())) {
            if (session == null || session.stopped || session.suspended) continue;
            for (Instance child : session.children) {
                if (child != writer && !child.stopped && !child.suspended
                        && child.bridge
                        && child.sources.containsKey(scriptId)) {
                    wakePumpNow(child);
                }
            }
        }
    }

    /**
     * Wakes the pump of the current instance that owns the given early handle, at most one.
     */
    void wakeEarly(Object contents, ScriptEarlyRuntime.Handle handle) {
        Session session = sessions.get(contents);
        if (session == null) return;
        for (Instance child : session.children) {
            if (child.earlyHandle != handle || !currentInstance(child)) continue;
            if (child.exchanging) {
                child.wakePending = true;
                return;
            }
            schedulePump(child, child.epoch, 0L);
            return;
        }
    }

    /**
     * One pump step for an instance. It checks the global switch and whether the instance is
     * current, collects outgoing data and starts an exchange. Stale epochs and paused instances
     * return at once; a non-current instance is suspended, and the global switch off stops it.
     */
    private void pump(Instance child, int epoch) {
        if (child.epoch != epoch || child.stopped || child.suspended) return;
        if (!store.allowed("global")) {
            stopInstance(child);
            return;
        }
        if (!currentInstance(child)) {
            suspendInstance(child);
            return;
        }
        // An exchange is already waiting. Its completion schedules the next pump.
        if (child.exchanging) return;
        if (child.scheduledPump != null) main.removeCallbacks(child.scheduledPump);
        child.scheduledPump = null;
        child.exchanging = true;
        try {
            // Non-bridge instances only exchange an empty payload.
            if (!child.bridge) {
                exchange(child, epoch, -1, new JSONObject(), Collections.emptyList());
                return;
            }
            mcp.prune();
            // Notifications whose script is missing or disabled are pruned.
            if (notifications != null) notifications.prune(id -> {
                ScriptStore.Entry entry = store.find(id);
                return entry != null && entry.enabled;
            });
            // In-flight requests of scripts that lost authorization are aborted and answered with
            // an error.
            child.requests.entrySet().removeIf(entry -> {
                if (authorized(child, entry.getKey().split(":", 2)[0]) != null) return false;
                entry.getValue().abort();
                try {
                    child.replies.add(new JSONObject()
                            .put("id", entry.getKey().split(":", 2)[1])
                            .put("error", "脚本已停用、修改或删除"));
                } catch (Exception ignored) {
                }
                return true;
            });
            // A download stream with no registered request is dropped.
            child.downloads.keySet().removeIf(key -> !child.requests.containsKey(key));
            drainResponses(child);
            // Each closed tab this instance opened produces one tabClosed event and is forgotten.
            for (Iterator<Map.Entry<String, OwnedTab>> iterator =
                    child.tabs.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, OwnedTab> entry = iterator.next();
                if (ScriptBrowser.closed(entry.getValue().tab.get())) {
                    child.replies.add(new JSONObject()
                            .put("event", "tabClosed").put("tab", entry.getKey()));
                    iterator.remove();
                }
            }
            // Value differences against the last acknowledged snapshots are computed only when the
            // store's value revision differs from the instance's. Otherwise values stays empty.
            JSONObject values = new JSONObject();
            Map<String, JSONObject> valueSnapshots = new HashMap<>();
            long revision = store.valuesRevision();
            if (child.revision != revision) {
                for (String id : child.sources.keySet()) {
                    if (authorized(child, id) == null) continue;
                    JSONObject current = store.values(id);
                    valueSnapshots.put(id, current);
                    values.put(id,
                            ScriptValues.difference(child.valueSnapshots.get(id), current));
                }
            }
            // Copies of what is being sent. exchange later removes exactly these from the live
            // queues, so items added meanwhile stay queued.
            List<JSONObject> replies = new ArrayList<>(child.replies);
            List<PendingCookieRead> pendingCookies =
                    new ArrayList<>(child.pendingCookieReads);
            // Held cookie reads are turned into replies now, with authorization checked at this
            // moment.
            for (PendingCookieRead pending : pendingCookies) {
                replies.add(materializeCookieRead(child, pending));
            }
            exchange(child, epoch, revision, values, replies,
                    pendingCookies, valueSnapshots);
        } catch (Exception e) {
            instanceError(child, "脚本通信失败");
            stopInstance(child);
        }
    }

    /**
     * Shorthand for exchanges that carry no cookie reads and no value snapshots.
     */
    private void exchange(Instance child, int epoch, long revision,
            JSONObject values, List<JSONObject> replies) throws Exception {
        exchange(child, epoch, revision, values, replies, Collections.emptyList(),
                Collections.emptyMap());
    }

    /**
     * Sends one batch through ScriptBridgeWire and processes the page's answer. The payload is
     * [token, replies, values, batch, true, valueResets]. On success the sent items leave the
     * queues, snapshots and revision advance, returned operations are handled and the next pump is
     * scheduled.
     */
    private void exchange(Instance child, int epoch, long revision, JSONObject values,
            List<JSONObject> sentReplies, List<PendingCookieRead> sentCookieReads,
            Map<String, JSONObject> sentValueSnapshots) throws Exception {
        JSONArray replyArray = new JSONArray(sentReplies);
        // 列出本次发送值但尚无快照的脚本。
        JSONArray valueResets = new JSONArray();
        for (String scriptId : sentValueSnapshots.keySet()) {
            if (!child.valueSnapshots.containsKey(scriptId)) {
                valueResets.put(scriptId);
            }
        }
        JSONArray payload = new JSONArray().put(child.token)
                .put(replyArray).put(values)
                .put(child.batch).put(true).put(valueResets);
        // Captured so that page calls arriving during the exchange are answered null if any script
        // configuration changes meanwhile.
        long configurationRevision = store.scriptConfigurationRevision();
        long wireId = ++child.wireSequence;
        ScriptBridgeWire.exchange(child.token, Long.toString(wireId), payload,
            (messageToken, payloadJson, respond) -> {
            if (child.epoch == epoch && currentInstance(child)) {
                if (store.scriptConfigurationRevision() != configurationRevision) {
                    respond.accept(null);
                    return;
                }
                evaluateBridge(child, messageToken, payloadJson, true, respond);
            } else {
                respond.accept(null);
            }
        }, message -> {
            // Completion of the exchange. Stale epochs and paused or stopped instances are
            // ignored.
            if (child.epoch != epoch || child.stopped || child.suspended) return;
            child.exchanging = false;
            if (!currentInstance(child)) {
                suspendInstance(child);
                return;
            }
            // No answer arrived. The queues stay as they are, and the pump retries in one second.
            if (message == null) {
                child.missedCallbacks++;
                if (child.missedCallbacks >= 3) child.failure = "等待页面恢复响应";
                schedulePump(child, epoch, 1_000L);
                return;
            }
            try {
                JSONObject response;
                if (message instanceof String) {
                    response = new JSONObject((String) message);
                } else {
                    response = null;
                }
                // A non-string answer or a token mismatch stops the instance.
                if (response == null || !child.token.equals(response.optString("token"))) {
                    stopInstance(child);
                    return;
                }
                // Acknowledged: only what was sent is removed, and the values revision and
                // snapshots move to what the page now holds.
                child.replies.removeAll(sentReplies);
                child.pendingCookieReads.removeAll(sentCookieReads);
                child.revision = revision;
                child.valueSnapshots.putAll(sentValueSnapshots);
                child.missedCallbacks = 0;
                child.failure = null;
                JSONArray requests = response.getJSONArray("requests");
                // More than 16 operations in one answer throws, and the catch below stops the
                // instance.
                if (requests.length() > 16) {
                    throw new IllegalArgumentException("Too many bridge operations");
                }
                if (child.bridge) {
                    for (int index = 0; index < requests.length(); index++) {
                        handle(child, requests.getJSONObject(index));
                    }
                }
                // Batch numbers come from the page. Errors and logs are recorded only when the
                // number rises, so resending a batch does not count it twice.
                long batch = response.getLong("batch");
                // 错误与日志只在新批次里记录一次。
                if (batch > child.batch) {
                    recordErrors(child, response.optJSONArray("errors"));
                    recordLogs(child, response.optJSONArray("logs"), false);
                    recordLogs(child, response.optJSONArray("logDrops"), true);
                }
                child.batch = batch;
                boolean delivered = !child.replies.isEmpty()
                        || !child.pendingCookieReads.isEmpty();
                boolean active = requests.length() > 0 || !child.requests.isEmpty()
                        || delivered;
                boolean progress = delivered || child.responses.values().stream()
                            .anyMatch(NetworkResponse::ready);
                // Delay is 0 if a wake came during the exchange, 5 s for non-bridge and 2.5 s
                // while the page reports hidden. Otherwise it is 0 when something waits to be
                // delivered or a response is ready, 100 ms while work is pending but not ready,
                // and 1 s when idle. Example: one xhr still streaming with no chunk ready gives
                // 100 ms.
                long delay = child.wakePending ? 0L
                        : !child.bridge ? 5000L : response.optBoolean("hidden") ? 2_500L
                        : !progress ? (active ? 100L : 1_000L) : 0L;
                child.wakePending = false;
                schedulePump(child, epoch, delay);
            } catch (Exception e) {
                instanceError(child, "脚本通信中断，请刷新页面");
                stopInstance(child);
            }
        });
    }

    /**
     * Counts script errors reported by the page, at most 16 snapshots per batch. Only scripts the
     * instance runs and that are still authorized are counted.
     */
    private void recordErrors(Instance child, JSONArray snapshots) {
        if (snapshots == null) return;
        for (int index = 0; index < Math.min(snapshots.length(), 16); index++) {
            JSONObject snapshot = snapshots.optJSONObject(index);
            if (snapshot == null) continue;
            String scriptId = snapshot.optString("id");
            if (!child.sources.containsKey(scriptId)) continue;
            ScriptStore.Entry entry = authorized(child, scriptId);
            if (entry == null) continue;
            // Categories outside this list are recorded as Error.
            String category = switch (snapshot.optString("category")) {
                case "EvalError", "RangeError", "ReferenceError", "SyntaxError",
                        "TypeError", "AggregateError", "URIError", "DOMException" ->
                        snapshot.optString("category");
                default -> "Error";
            };
            int count = snapshot.optInt("count");
            if (count > 0) scriptError(entry, category, count);
        }
    }

    /**
     * Writes log output for scripts that grant GM_log or GM.log. Dropped entries instead report
     * how many lines the page discarded.
     */
    private void recordLogs(Instance child, JSONArray entries, boolean dropped) {
        if (!child.bridge || entries == null) return;
        int retainedBytes = 0;
        // At most 100 entries are read per batch.
        for (int index = 0; index < Math.min(entries.length(), 100); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) continue;
            String id = entry.optString("id");
            if (!child.sources.containsKey(id)) continue;
            ScriptStore.Entry script = authorized(child, id);
            if (script == null || !grant(script.script, "GM_log", "GM.log")) continue;
            if (dropped) {
                long count = entry.optLong("count");
                if (count > 0) {
                    log.scriptOutputDropped(script.script.name, child.url,
                            Math.min(count, Integer.MAX_VALUE));
                }
                continue;
            }
            Object text = entry.opt("text");
            if (!(text instanceof String line)) continue;
            // A line longer than 8,192 characters ends recording for the rest of this batch.
            if (line.length() > 8_192) return;
            // Rough UTF-16 size. Example: an id of 10 characters and a line of 990 count 2,000
            // bytes, so 16 such lines are recorded and the 17th ends the batch at 34,000.
            retainedBytes += (id.length() + line.length()) * 2;
            if (retainedBytes > 32_000) return;
            log.scriptOutput(script.script.name, child.url, line);
        }
    }

    private void scriptError(ScriptStore.Entry entry, String name, int count) {
        log.error(ModuleLog.Source.SCRIPT, entry.id, ModuleLog.scriptName(entry.script.name),
                name, count);
    }

    /**
     * Sets the failure text shown for the instance and logs one runtime error.
     */
    private void instanceError(Instance child, String detail) {
        child.failure = detail;
        log.error(ModuleLog.Source.SCRIPT, "runtime", "脚本运行环境", detail, 1);
    }

    /**
     * A script needs the bridge when it grants a window.* permission or a GM API that handle
     * serves. For example GM_getValue and GM.xmlHttpRequest match, while GM_addStyle does not.
     */
    private static boolean needsBridge(UserScript script) {
        return grant(script, "window.onurlchange", "window.close", "window.focus")
                || script.values("grant").stream().anyMatch(value -> value.matches(
                        "GM[_.](getValue[s]?|setValue[s]?|deleteValue[s]?|listValues|"
                                + "addValueChangeListener|removeValueChangeListener|xml[Hh]ttpRequest|"
                                + "setClipboard|openInTab|getTab[s]?|saveTab|download|"
                                + "notification|cookie|mcp|log)"));
    }

    /**
     * Sums a count over every instance of the same page, for the per-page limits.
     */
    private int documentCount(Instance current, ToIntFunction<Instance> count) {
        int total = 0;
        for (Instance child : current.parent.children) total += count.applyAsInt(child);
        return total;
    }

    /**
     * True if the script's grant values contain any of the names.
     */
    private static boolean grant(UserScript script, String... names) {
        for (String name : names) {
            if (script.values("grant").contains(name)) return true;
        }
        return false;
    }

    /**
     * Returns the request body from Base64 'body' or from text 'data', or null when neither is
     * present. The decoded size may not exceed 16 MiB.
     */
    private static byte[] boundedRequestBody(JSONObject details) throws Exception {
        byte[] body = null;
        if (details.has("body")) {
            String encoded = details.getString("body");
            // 上限是解码后 16 MiB；不要先把超大 Base64 分配成原始字节。
            if (encoded.length() > 23068672) {
                throw new IllegalArgumentException("请求体超过 16 MiB 上限");
            }
            body = Base64.getDecoder().decode(encoded);
        } else if (details.has("data") && !details.isNull("data")) {
            // Text is limited by character count first. UTF-8 can make it longer, so the byte
            // check below still applies.
            String text = details.getString("data");
            if (text.length() > 16777216) {
                throw new IllegalArgumentException("请求体超过 16 MiB 上限");
            }
            body = text.getBytes(StandardCharsets.UTF_8);
        }
        if (body != null && body.length > 16777216) {
            throw new IllegalArgumentException("请求体超过 16 MiB 上限");
        }
        return body;
    }

    // 序号不大于已处理序号的请求直接忽略。
    private void handle(Instance child, JSONObject request) throws Exception {
        // Executes one page operation and queues its reply. Cookie, xhr, download and notification
        // return early because their replies come later from callbacks. Authorization is checked
        // first, and any exception inside the try becomes an error reply.
        String id = request.getString("id");
        String scriptId = request.getString("script");
        String operation = request.getString("op");
        // A non-numeric id throws here, outside the try, and exchange then stops the instance.
        long sequence = Long.parseLong(id);
        if (sequence <= child.sequence) return;
        child.sequence = sequence;
        JSONObject reply = new JSONObject().put("id", id);
        try {
            ScriptStore.Entry entry = authorized(child, scriptId);
            if (entry == null) throw new IllegalStateException("脚本已停用、修改或删除");
            JSONObject data = request.getJSONObject("data");
            if (operation.startsWith("mcp")) {
                if (!grant(entry.script, "GM_mcp", "GM.mcp")) {
                    throw new IllegalArgumentException("未授权的 MCP 操作");
                }
                mcp.message(child, scriptId, operation, data);
            } else if ("cookie".equals(operation)) {
                cookieRequest(child, entry, data, reply);
                return;
            } else if ("values".equals(operation)) {
                JSONObject changes = data.getJSONObject("set");
                JSONArray removals = data.getJSONArray("remove");
                int writes = changes.length();
                if (writes > 0 && !grant(entry.script, "GM_setValue", "GM.setValue",
                        "GM_setValues", "GM.setValues")) {
                    throw new IllegalArgumentException("未授权的存储操作");
                }
                if (removals.length() > 0 && !grant(entry.script,
                        "GM_deleteValue", "GM.deleteValue",
                        "GM_deleteValues", "GM.deleteValues")) {
                    throw new IllegalArgumentException("未授权的存储操作");
                }
                // Revision before the write, used to tell whether this write was the only change
                // since then.
                long observed = store.valuesRevision();
                JSONObject cleanChanges = store.changeValues(
                        scriptId, changes, removals);
                JSONObject patch = new JSONObject();
                for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // A key the store did not keep comes back as null in the patch.
                    patch.put(key, cleanChanges.opt(key) == null
                            ? JSONObject.NULL : cleanChanges.get(key));
                }
                for (int index = 0; index < removals.length(); index++) {
                    patch.put(removals.getString(index), JSONObject.NULL);
                }
                reply.put("valuePatch", patch);
                // If the instance already had a snapshot, it becomes the store's returned values.
                // If the instance revision was current and this write alone moved the store up by
                // one, the instance follows, so it is not sent its own write again. Example:
                // revision 7 becomes 8, and so does the instance.
                if (child.valueSnapshots.containsKey(scriptId)) {
                    child.valueSnapshots.put(scriptId, cleanChanges);
                    if (child.revision == observed && store.valuesRevision()
                            == observed + 1) child.revision = observed + 1;
                }
                wakeSessionsForValues(scriptId, child);
            } else if ("xhr".equals(operation)) {
                if (!grant(entry.script, "GM_xmlhttpRequest", "GM.xmlHttpRequest",
                        "GM.xmlhttpRequest")) {
                    throw new IllegalArgumentException("未授权的网络请求");
                }
                // At most 8 xhr or download requests may be registered per page.
                if (documentCount(child, instance -> instance.requests.size()) >= 8) {
                    throw new IllegalArgumentException("最多 8 个并发请求");
                }
                Map<String, String> headers = new HashMap<>();
                JSONObject source = data.getJSONObject("headers");
                for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    headers.put(key, source.getString(key));
                }
                boolean anonymous = data.optBoolean("anonymous");
                // Anonymous requests lose any Cookie or Cookie2 header, matched without regard to
                // case.
                if (anonymous) {
                    headers.keySet().removeIf(key -> key.equalsIgnoreCase("Cookie")
                            || key.equalsIgnoreCase("Cookie2"));
                }
                byte[] requestBody = boundedRequestBody(data);
                String url = data.getString("url");
                String method = data.getString("method");
                String overrideMime = data.optString("overrideMimeType");
                // The override MIME must be at most 256 characters and contain no line breaks.
                if (overrideMime.length() > 256
                        || overrideMime.contains("\r") || overrideMime.contains("\n")) {
                    throw new IllegalArgumentException("无效的 MIME 类型");
                }
                ScriptNetwork.Redirect redirect = ScriptNetwork.redirect(
                        data.optString("redirect", "follow"));
                // responseType stream is passed to NetworkResponse as its decode flag. The
                // download field stays false for xhr.
                boolean download = "stream".equals(data.optString("responseType"));
                ScriptNetwork.Authentication authentication = data.has("user")
                        || data.has("password") ? new ScriptNetwork.Authentication(
                        data.optString("user"), data.optString("password")) : null;
                boolean hasUpload = data.optBoolean("upload");
                int timeout = requestTimeout(data);
                ScriptNetwork.Cancellation cancellation = new ScriptNetwork.Cancellation();
                // The request and its response are registered before the transfer starts, so abort
                // and drainResponses can find them by 'scriptId:id'.
                child.requests.put(scriptId + ":" + id, cancellation);
                Runnable wake = streamWaker(child);
                NetworkResponse response = new NetworkResponse(scriptId, id,
                        overrideMime, cancellation, timeout, download, wake);
                child.responses.put(scriptId + ":" + id, response);
                ScriptNetwork.CookieAccess networkCookies = networkCookies(child,
                        scriptId, cancellation, data.optBoolean("anonymous"));
                long start = SystemClock.elapsedRealtime();
                // The transfer runs on the network pool. Every event goes back to the main thread
                // before it touches the instance.
                network.submit(() -> {
                    ScriptNetwork.Observer observer = new ScriptNetwork.Observer() {
                        // Per-request numbering of xhrEvent messages.
                        private int sequence;

                        @Override public void headers(ScriptNetwork.Response headers) {
                            try {
                                send("headers", xhrResponse(headers, overrideMime), 0L, -1L);
                            } catch (Exception ignored) {
                            }
                        }

                        // Upload progress is sent only when the page asked for it.
                        @Override public void upload(long loaded, long total) {
                            if (hasUpload) send("upload", null, loaded, total);
                        }

                        // Progress only flushes buffered body data, since chunks reach the page
                        // through drainResponses. An IOException is rethrown unchecked and
                        // unwrapped again in the catch below.
                        @Override public void progress(ScriptNetwork.Response headers,
                                long loaded, long total) {
                            try {
                                response.stream.flush();
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        }

                        private void send(String phase, JSONObject result,
                                long loaded, long total) {
                            try {
                                JSONObject message = new JSONObject()
                                        .put("id", id).put("event", "xhrEvent")
                                        .put("more", true).put("phase", phase)
                                        .put("sequence", ++sequence)
                                        .put("result", result).put("loaded", loaded)
                                        .put("total", total);
                                // Delivered on the main thread. It is skipped if the request was
                                // cancelled, the instance is no longer current or the script lost
                                // authorization.
                                main.post(() -> {
                                    if (!currentInstance(child) || cancellation.cancelled
                                            || authorized(child, scriptId) == null) {
                                        return;
                                    }
                                    // 同一请求同一阶段的旧进度事件被新的替换。
                                    if (phase.equals("progress")
                                            || phase.equals("upload") && loaded > 0
                                                    && loaded < total) {
                                        // A progress event always replaces older queued ones. An
                                        // upload event does so only for intermediate values (0 <
                                        // loaded < total), so the first and final upload events
                                        // are kept.
                                        child.replies.removeIf(queued ->
                                                "xhrEvent".equals(queued.optString("event"))
                                                        && id.equals(queued.optString("id"))
                                                        && phase.equals(queued.optString("phase"))
                                                        && (phase.equals("progress")
                                                                || queued.optLong("loaded") > 0
                                                                        && queued.optLong("loaded")
                                                                                < queued.optLong("total")));
                                    }
                                    // From here on drainResponses may send body chunks.
                                    if (phase.equals("headers")) {
                                        response.headersQueued = true;
                                    }
                                    enqueueReply(child, message);
                                });
                            } catch (Exception ignored) {
                            }
                        }
                    };
                    try {
                        // The body goes into response.stream, capped at 64 MiB. Targets are
                        // checked with ScriptNetwork.allowed against the script and the page URL.
                        ScriptNetwork.Response transfer = ScriptNetwork.transfer(url, method,
                                headers, requestBody, timeout, target ->
                                        ScriptNetwork.allowed(entry.script,
                                                child.url, target),
                                cancellation, response.stream,
                                67108864L, null,
                                observer, authentication, networkCookies, redirect);
                        // Marks the stream finished with the final response. drainResponses builds
                        // the last reply from it.
                        response.stream.complete(transfer);
                        // Logged when log recording is on, or for any HTTP status of 400 or more.
                        if (log.recording() || transfer.status >= 400) {
                            log.networkResult("GM 请求 · " + ModuleLog.scriptName(entry.script.name),
                                    transfer.status, "请求地址　" + ModuleLog.safeUrl(url)
                                            + "\n最终地址　" + ModuleLog.safeUrl(transfer.url)
                                            + "\n方法　" + method
                                            + "\n接收　" + transfer.loaded + " bytes"
                                            + "\n耗时　"
                                            + (SystemClock.elapsedRealtime() - start)
                                            + " ms");
                        }
                    } catch (Exception e) {
                        // Cancelled requests fail without a log entry.
                        if (!cancellation.cancelled) {
                            log.failure(ModuleLog.Source.SCRIPT, scriptId + ":xhr",
                                    "GM 请求失败",
                                    ModuleLog.scriptName(entry.script.name)
                                            + "\n请求地址　" + ModuleLog.safeUrl(url), e);
                        }
                        // The stream records the failure, and drainResponses later reports it with
                        // a timeout flag.
                        response.stream.fail(e instanceof UncheckedIOException
                                ? ((UncheckedIOException) e).getCause() : e);
                    }
                });
                // The final reply comes from drainResponses once the stream is done.
                return;
            } else if ("download".equals(operation)) {
                // download takes its bytes from a chunked stream sent by the page (streamSize),
                // from inline Base64 or from a network transfer. The file is written through
                // ScriptDownload and then published or handed to a save picker.
                if (!grant(entry.script, "GM_download", "GM.download")) {
                    throw new IllegalArgumentException("未授权的下载操作");
                }
                if (documentCount(child, instance -> instance.requests.size()) >= 8) {
                    throw new IllegalArgumentException("最多 8 个并发请求");
                }
                String filename = ScriptDownload.filename(data.getString("name"));
                boolean saveAs = data.optBoolean("saveAs");
                Map<String, String> headers = new HashMap<>();
                JSONObject source = data.optJSONObject("headers");
                if (source != null) {
                    for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        headers.put(key, source.getString(key));
                    }
                }
                // blob means the bytes come from the page rather than the network.
                boolean streamed = data.has("streamSize");
                boolean blob = data.has("base64") || streamed;
                boolean anonymous = data.optBoolean("anonymous");
                if (anonymous) {
                    headers.keySet().removeIf(key -> key.equalsIgnoreCase("Cookie")
                            || key.equalsIgnoreCase("Cookie2"));
                }
                byte[] requestBody = boundedRequestBody(data);
                String url = data.optString("url");
                String encoded = data.optString("base64");
                String method = data.optString("method", "GET");
                // The same 22 MiB pre-check as for request bodies, applied to inline Base64.
                if (encoded.length() > 23068672) {
                    throw new IllegalArgumentException("下载数据超过 16 MiB 上限");
                }
                ScriptNetwork.Redirect redirect = ScriptNetwork.redirect(
                        data.optString("redirect", "follow"));
                ScriptNetwork.Authentication authentication =
                        data.has("user") || data.has("password")
                                ? new ScriptNetwork.Authentication(
                                data.optString("user"), data.optString("password")) : null;
                int timeout = requestTimeout(data);
                // streamSize must be an integer. For example 1024.5 fails, because getDouble gives
                // 1024.5 while getLong gives 1024.
                long streamSize = streamed ? data.getLong("streamSize") : 0L;
                if (streamed && data.getDouble("streamSize") != streamSize) {
                    throw new IllegalArgumentException("无效的下载大小");
                }
                ScriptNetwork.Cancellation cancellation =
                        new ScriptNetwork.Cancellation();
                child.requests.put(scriptId + ":" + id, cancellation);
                // Chunks pushed by downloadChunk are read from this stream on the worker thread.
                ScriptDownloadStream stream = streamed
                        ? new ScriptDownloadStream(streamSize,
                            Math.max(0, timeout), cancellation)
                        : null;
                // 只有网络下载且要求回传内容时才建立响应流。
                NetworkResponse handle = !blob && data.optBoolean("returnBody")
                        ? new NetworkResponse(scriptId,
                        id, "application/octet-stream", cancellation, timeout,
                        streamWaker(child)) : null;
                // returnBody network downloads also stream their bytes back as downloadData.
                // headersQueued starts true because no headers event is sent for them.
                if (handle != null) {
                    handle.download = true;
                    handle.headersQueued = true;
                    child.responses.put(scriptId + ":" + id, handle);
                }
                if (stream != null) child.downloads.put(scriptId + ":" + id, stream);
                // Page-supplied and anonymous downloads get no cookie access.
                ScriptNetwork.CookieAccess downloadCookies = networkCookies(child,
                        scriptId, cancellation, blob || anonymous);
                network.submit(() -> {
                    JSONObject result = new JSONObject();
                    ScriptNetwork.Progress progress = new ScriptNetwork.Progress() {
                        private int sequence;

                        // Progress replies are sent when the page asks for them or for blob
                        // downloads, and only the newest stays queued.
                        @Override public void update(long loaded, long total) {
                            if (!data.optBoolean("progress") && !blob) return;
                            int current = ++sequence;
                            main.post(() -> {
                                if (!currentInstance(child) || cancellation.cancelled
                                        || authorized(child, scriptId) == null) {
                                    return;
                                }
                                try {
                                    child.replies.removeIf(queued ->
                                            "downloadProgress".equals(queued.optString("event"))
                                                    && id.equals(queued.optString("id")));
                                    enqueueReply(child, new JSONObject().put("id", id)
                                            .put("event", "downloadProgress")
                                            .put("more", true).put("sequence", current)
                                            .put("loaded", loaded).put("total", total));
                                } catch (Exception ignored) {
                                }
                            });
                        }
                    };
                    ScriptDownload output = null;
                    String mime = data.optString("mime", "application/octet-stream");
                    try {
                        // An early cancellation stops before any file is created.
                        cancellation.check();
                        output = new ScriptDownload(context, filename);
                        result.put("name", filename);
                        try (OutputStream file = output.open()) {
                            if (stream != null) {
                                // downloadReady is queued once the output is open and the page is
                                // still current.
                                main.post(() -> {
                                    if (currentInstance(child) && !cancellation.cancelled
                                            && authorized(child, scriptId) != null) {
                                        try {
                                            enqueueReply(child, new JSONObject().put("id", id)
                                                    .put("event", "downloadReady").put("more", true));
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                                // Blocks until the chunked stream ends. The returned length
                                // becomes both loaded and total.
                                long length = stream.transferTo(file, progress);
                                mime = data.optString("mime", "application/octet-stream");
                                result.put("loaded", length).put("total", length)
                                        .put("lengthComputable", true);
                            } else if (!blob) {
                                // With returnBody the bytes are teed into both the file and the
                                // response stream, capped at ScriptDownload.MAX_BYTES.
                                ScriptNetwork.Response transfer =
                                        ScriptNetwork.transfer(url, method, headers,
                                                requestBody, timeout,
                                                target -> ScriptNetwork.allowed(
                                                        entry.script, child.url, target),
                                                cancellation, handle == null
                                                        ? file : handle.stream.tee(file),
                                                ScriptDownload.MAX_BYTES,
                                                progress, null, authentication,
                                                downloadCookies, redirect);
                                // Any status outside 200 to 299 fails the download.
                                if (transfer.status < 200 || transfer.status >= 300) {
                                    throw new ScriptNetwork.HttpStatusException(
                                            transfer.status);
                                }
                                mime = transfer.mime;
                                result.put("loaded", transfer.loaded)
                                        .put("total", Math.max(0, transfer.total))
                                        .put("lengthComputable", transfer.total >= 0)
                                        .put("status", transfer.status)
                                        .put("finalUrl", transfer.url)
                                        .put("statusText", transfer.statusText)
                                        .put("responseHeaders", transfer.headers);
                                if (handle != null) handle.stream.complete(transfer);
                            } else {
                                // Inline data is decoded in one piece, after the length pre-check
                                // above.
                                byte[] decoded = Base64.getDecoder().decode(encoded);
                                cancellation.check();
                                file.write(decoded);
                                mime = data.optString("mime", "application/octet-stream");
                                progress.update(decoded.length, decoded.length);
                                result.put("loaded", decoded.length)
                                        .put("total", decoded.length)
                                        .put("lengthComputable", true);
                            }
                        }
                        // Last cancellation check before the result is handed to the main thread.
                        cancellation.check();
                        ScriptDownload finalOutput = output;
                        String finalMime = mime;
                        main.post(() -> {
                            // 选择器接管文件后由它负责关闭。
                            boolean pickerShown = false;
                            try {
                                if (cancellation.cancelled || !currentInstance(child)) {
                                    return;
                                }
                                if (authorized(child, scriptId) == null) {
                                    throw new IllegalStateException("脚本已停用、修改或删除");
                                }
                                // Without saveAs the file is published at once, and the reply
                                // carries the published location.
                                if (!saveAs) {
                                    downloadResult(reply, result, entry.script.name,
                                            filename, finalOutput.publish(finalMime));
                                } else {
                                    Object contents = child.contents();
                                    Activity activity = ScriptBrowser.activity(contents);
                                    // The save picker needs the source tab to be in the
                                    // foreground.
                                    if (!ChromeHost.foreground(activity, contents)) {
                                        throw new IllegalStateException("请选择来源标签页后再下载");
                                    }
                                    BooleanSupplier stillValid = () -> authorized(
                                            child, scriptId) != null;
                                    ScriptDownloadPicker.show(ScriptEngine.this,
                                            activity, finalOutput, filename,
                                            finalMime, cancellation, stillValid,
                                            (saved, errorText, userAborted, pickerTimedOut) -> {
                                        // The picker result is ignored if the request was replaced
                                        // or removed meanwhile, or if the instance is no longer
                                        // current.
                                        if (child.requests.get(scriptId + ":" + id)
                                                != cancellation || !currentInstance(child)) return;
                                        try {
                                            if (errorText == null) {
                                                downloadResult(reply, result, entry.script.name,
                                                        filename, saved);
                                            } else {
                                                reply.put("error", errorText)
                                                        .put("aborted", userAborted)
                                                        .put("timeout", pickerTimedOut);
                                                if (userAborted) {
                                                    log.diagnostic(ModuleLog.Source.SCRIPT,
                                                            "GM 下载 · "
                                                                    + ModuleLog.scriptName(entry.script.name),
                                                            "保存已取消",
                                                            "阶段　选择位置或写入目标文件");
                                                } else {
                                                    log.event(ModuleLog.Source.SCRIPT,
                                                            "GM 下载 · "
                                                                    + ModuleLog.scriptName(entry.script.name),
                                                            pickerTimedOut ? "保存超时" : "保存失败",
                                                            "阶段　选择位置或写入目标文件");
                                                }
                                            }
                                        } catch (Exception failure) {
                                            try {
                                                reply.put("error", String.valueOf(failure.getMessage()));
                                            } catch (Exception ignored) {
                                            }
                                        }
                                        finishDownload(child, scriptId, id, reply, handle);
                                    });
                                    pickerShown = true;
                                    // The chunk stream is no longer needed. downloadSaving tells
                                    // the page the picker is open and that the result follows
                                    // later.
                                    child.downloads.remove(scriptId + ":" + id);
                                    enqueueReply(child, new JSONObject().put("id", id)
                                            .put("event", "downloadSaving").put("more", true));
                                    return;
                                }
                            } catch (Exception e) {
                                log.failure(ModuleLog.Source.SCRIPT,
                                        scriptId + ":save", "GM 下载保存失败",
                                        ModuleLog.scriptName(entry.script.name)
                                                + "\n阶段　发布文件或打开保存位置选择器", e);
                                try {
                                    reply.put("error", String.valueOf(e.getMessage()));
                                } catch (Exception ignored) {
                                }
                            } finally {
                                if (!pickerShown) finalOutput.close();
                            }
                            finishDownload(child, scriptId, id, reply, handle);
                        });
                    } catch (Exception e) {
                        // Transfer failure: the partial output is closed. On the main thread the
                        // request is unregistered and the error queued, with the timeout flag set
                        // for socket timeouts.
                        if (output != null) output.close();
                        if (!cancellation.cancelled) {
                            log.failure(ModuleLog.Source.SCRIPT, scriptId + ":download",
                                    "GM 下载传输失败",
                                    ModuleLog.scriptName(entry.script.name)
                                            + "\n请求地址　"
                                            + (blob ? "本地数据"
                                            : ModuleLog.safeUrl(url)), e);
                        }
                        try {
                            reply.put("error", String.valueOf(e.getMessage()))
                                    .put("timeout", e instanceof SocketTimeoutException);
                        } catch (Exception ignored) {
                        }
                        main.post(() -> {
                            child.requests.remove(scriptId + ":" + id);
                            child.downloads.remove(scriptId + ":" + id);
                            child.responses.remove(scriptId + ":" + id);
                            if (currentInstance(child) && !cancellation.cancelled) {
                                enqueueReply(child, reply);
                            }
                        });
                    }
                });
                return;
            } else if ("downloadChunk".equals(operation)) {
                if (!grant(entry.script, "GM_download", "GM.download")) {
                    throw new IllegalArgumentException("未授权的下载操作");
                }
                ScriptDownloadStream stream = child.downloads.get(
                        scriptId + ":" + request.getJSONObject("data").getString("transfer"));
                if (stream == null) throw new IllegalStateException("下载已结束或不存在");
                long offset = request.getJSONObject("data").getLong("offset");
                if (request.getJSONObject("data").getDouble("offset") != offset) {
                    throw new IllegalArgumentException("无效的分块偏移");
                }
                stream.append(offset, request.getJSONObject("data").getString("base64"),
                        request.getJSONObject("data").getBoolean("last"));
            } else if ("closeTab".equals(operation)) {
                if (!grant(entry.script, "GM_openInTab", "GM.openInTab")) {
                    throw new IllegalArgumentException("未授权的标签页操作");
                }
                String tabId = data.getString("tab");
                OwnedTab owned = child.tabs.get(tabId);
                if (owned != null) {
                    if (!owned.script.equals(scriptId)) {
                        throw new IllegalArgumentException("不能关闭其他脚本的标签页");
                    }
                    ScriptBrowser.close(owned.tab.get());
                    child.tabs.remove(tabId);
                }
                reply.put("event", "tabClosed").put("tab", tabId);
            } else if ("closeSelf".equals(operation) || "focusSelf".equals(operation)) {
                boolean close = "closeSelf".equals(operation);
                if (!grant(entry.script, close ? "window.close" : "window.focus")) {
                    throw new IllegalArgumentException("未授权的当前标签页操作");
                }
                Object contents = child.contents();
                if (close) ScriptBrowser.close(ScriptBrowser.findTab(contents));
                else ScriptBrowser.focus(contents);
            } else if ("clipboard".equals(operation)) {
                if (!grant(entry.script, "GM_setClipboard", "GM.setClipboard")) {
                    throw new IllegalArgumentException("未授权的剪贴板操作");
                }
                ScriptBrowser.clipboard(child.contents(), entry.script.name,
                        data.getString("text"), data.getString("mime"));
                Consumer<String> observer = clipboardObserver;
                if (observer != null) observer.accept(scriptId);
            } else if ("getTab".equals(operation) || "saveTab".equals(operation)
                    || "getTabs".equals(operation)) {
                // The grant names come from the operation name. For example getTabs needs
                // GM_getTabs or GM.getTabs.
                if (!grant(entry.script, "GM_" + operation, "GM." + operation)) {
                    throw new IllegalArgumentException("未授权的标签页数据操作");
                }
                // Entries for closed tabs or deleted scripts are removed first.
                tabData.prune(ScriptBrowser::closed, owner -> store.find(owner) != null);
                if ("getTabs".equals(operation)) {
                    reply.put("result", tabData.all(scriptId));
                } else {
                    Object tab = ScriptBrowser.findTab(child.contents());
                    String tabId = String.valueOf(ChromeHost.tabId(tab));
                    if ("saveTab".equals(operation)) {
                        tabData.save(tab, tabId, scriptId, data.getJSONObject("value"));
                    } else {
                        reply.put("result", tabData.get(tab, tabId, scriptId));
                    }
                }
            } else if ("notification".equals(operation)) {
                if (!grant(entry.script, "GM_notification", "GM.notification")) {
                    throw new IllegalArgumentException("未授权的通知操作");
                }
                // Created on first use. Its predicate allows a notification only while the script
                // exists, is enabled and grants notifications, and the global switch is on.
                if (notifications == null) {
                    notifications = new ScriptNotifications(context, notificationId -> {
                        ScriptStore.Entry current = store.find(notificationId);
                        return current != null && current.enabled && store.allowed("global")
                                && grant(current.script, "GM_notification", "GM.notification");
                    });
                }
                notifications.published = notificationObserver;
                // A weak owner, so a notification that outlives the instance does not keep it
                // alive. The callbacks then do nothing.
                WeakReference<Instance> owner = new WeakReference<>(child);
                notifications.show(child, scriptId, id, entry.script.name, data,
                    () -> {
                        Instance current = owner.get();
                        return current != null
                                && authorized(current, scriptId) != null;
                    },
                    (shown, link) -> {
                        Instance current = owner.get();
                        if (current == null || current.stopped) return;
                        try {
                            enqueueReply(current, new JSONObject().put("id", id)
                                    .put("result", shown).put("link", link));
                        } catch (Exception ignored) {
                        }
                    });
                return;
            } else if ("notificationRemove".equals(operation)) {
                if (!grant(entry.script, "GM_notification", "GM.notification")) {
                    throw new IllegalArgumentException("未授权的通知操作");
                }
                if (notifications != null) {
                    notifications.remove(child, scriptId, data.getString("id"));
                }
            } else if ("notificationOpen".equals(operation)) {
                if (!grant(entry.script, "GM_notification", "GM.notification")) {
                    throw new IllegalArgumentException("未授权的通知操作");
                }
                if (notifications == null) {
                    throw new IllegalArgumentException("未授权的通知操作");
                }
                // Takes the link recorded for a notification token and opens it through
                // ScriptBrowser.
                String link = notifications.consumeLink(child, scriptId,
                        data.getString("token"));
                ScriptBrowser.open(child.contents(), link, true, true, true);
            } else if ("openTab".equals(operation)) {
                if (!grant(entry.script, "GM_openInTab", "GM.openInTab")) {
                    throw new IllegalArgumentException("未授权的标签页操作");
                }
                String handle = data.getString("tab");
                // The handle is chosen by the page: at most 100 characters, unique in this
                // instance, and at most 16 owned tabs per page.
                if (handle.length() > 100 || child.tabs.containsKey(handle)
                        || documentCount(child, instance -> instance.tabs.size()) >= 16) {
                    throw new IllegalArgumentException("无效的标签页句柄或已达到 16 个标签页上限");
                }
                Object contents = ScriptBrowser.open(child.contents(), data.getString("url"),
                        data.getBoolean("active"), data.getBoolean("insert"),
                        data.getBoolean("setParent"));
                child.tabs.put(handle, new OwnedTab(scriptId, contents));
                BiConsumer<String, Object> observer = tabObserver;
                if (observer != null) observer.accept(scriptId, contents);
            } else if ("abort".equals(operation)) {
                // abort cancels and forgets the request. A missing key is ignored.
                String key = scriptId + ":" + data.getString("id");
                child.downloads.remove(key);
                ScriptNetwork.Cancellation cancellation = child.requests.remove(key);
                if (cancellation != null) cancellation.abort();
            } else {
                throw new IllegalArgumentException("未知脚本操作");
            }
        } catch (Exception e) {
            // Failures are logged and turned into an error reply. For xhr and download the request
            // registered before the failure is aborted and unregistered.
            log.failure(ModuleLog.Source.SCRIPT, scriptId + ":" + operation,
                    "GM 操作失败", "操作　" + ModuleLog.scriptName(operation)
                            + "\n页面　" + ModuleLog.safeUrl(child.url), e);
            if ("xhr".equals(operation) || "download".equals(operation)) {
                String key = scriptId + ":" + request.getString("id");
                ScriptNetwork.Cancellation cancellation = child.requests.remove(key);
                if (cancellation != null) cancellation.abort();
                child.downloads.remove(key);
                child.responses.remove(key);
            }
            reply.put("error", e.getMessage() == null ? "脚本操作失败" : e.getMessage());
            // A failed values write also returns the stored values for the script.
            if ("values".equals(operation) && child.sources.containsKey(scriptId)) {
                reply.put("values", store.values(scriptId));
            }
        }
        // Queued without a wake. exchange, which called handle, sees the non-empty queue and
        // schedules the next pump with zero delay.
        child.replies.add(reply);
    }

    // 匿名请求不带 Cookie；第三方框架不使用首方上下文。
    private ScriptNetwork.CookieAccess networkCookies(Instance child, String scriptId,
            ScriptNetwork.Cancellation cancellation, boolean anonymous) {
        // networkCookies returns null for anonymous requests. Otherwise it returns a cookie access
        // that checks epoch and authorization again for every URL it is used for. firstParty is
        // the instance URL only when it is same-site with the page URL, and empty otherwise.
        if (anonymous) return null;
        int epoch = child.epoch;
        String firstParty = ScriptRequestCookies.sameSite(child.parent.url, child.url)
                ? child.url : "";
        return new ScriptNetworkCookies(cookies, child::contents, firstParty, uri -> {
            if (child.epoch != epoch) {
                throw new IllegalStateException("来源文档已变化");
            }
            ScriptStore.Entry current = authorized(child, scriptId);
            if (current == null || !ScriptNetwork.allowed(current.script, child.url, uri)) {
                throw new IllegalStateException("脚本或网络目标未授权");
            }
        }, cancellation);
    }

    /**
     * Header reply for an xhr. total is clamped at 0 and lengthComputable is false when the total
     * is unknown; a non-empty override replaces the MIME.
     */
    private static JSONObject xhrResponse(ScriptNetwork.Response transfer, String override)
            throws Exception {
        return new JSONObject().put("status", transfer.status)
                .put("statusText", transfer.statusText)
                .put("bodyStream", true)
                .put("responseHeaders", transfer.headers)
                .put("finalUrl", transfer.url).put("loaded", transfer.loaded)
                .put("total", Math.max(0, transfer.total))
                .put("lengthComputable", transfer.total >= 0)
                .put("mime", override.isEmpty() ? transfer.mime : override);
    }

    /**
     * Timeout in ms from the request. It must be a whole number from 0 to Integer.MAX_VALUE, and 0
     * or absent becomes -1. Example: 1500 gives 1500, 0 gives -1, 1.5 throws.
     */
    private static int requestTimeout(JSONObject request) throws Exception {
        double milliseconds = request.optDouble("timeout", 0);
        if (!Double.isFinite(milliseconds) || milliseconds < 0
                || milliseconds > Integer.MAX_VALUE
                || milliseconds != (long) milliseconds) {
            throw new IllegalArgumentException("无效的请求超时");
        }
        return milliseconds == 0 ? -1 : (int) milliseconds;
    }

    /**
     * Moves streamed body data into replies, one chunk per request per pump, and finishes requests
     * whose stream is done. Cancelled, unregistered or unauthorized responses are aborted and
     * dropped.
     */
    private void drainResponses(Instance child) throws Exception {
        for (Iterator<Map.Entry<String, NetworkResponse>> iterator =
                child.responses.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, NetworkResponse> entry = iterator.next();
            NetworkResponse pending = entry.getValue();
            if (pending.cancel.cancelled || !child.requests.containsKey(entry.getKey())
                    || authorized(child, pending.script) == null) {
                pending.cancel.abort();
                iterator.remove();
                continue;
            }
            String event = pending.download ? "downloadData" : "xhrData";
            // 每个请求同时只排队一块数据，上一块被取走后才发下一块。
            if (child.replies.stream().anyMatch(reply -> pending.id.equals(reply.optString("id"))
                    && event.equals(reply.optString("event")))) continue;
            // Nothing goes out before the headers unless the stream failed.
            if (!pending.headersQueued && pending.stream.failure == null) continue;
            // done is read before polling. A request finishes only when that reading is true and
            // the poll returns nothing.
            boolean done = pending.stream.done;
            byte[] chunk = pending.stream.poll();
            if (chunk != null) {
                child.replies.add(new JSONObject().put("id", pending.id)
                        .put("event", event).put("more", true).put("offset", pending.offset)
                        .put("base64", Base64.getEncoder().encodeToString(chunk)));
                // Example: chunks of 65,536 and then 10,000 bytes go out at offsets 0 and 65,536.
                pending.offset += chunk.length;
            } else if (done && (!pending.download || pending.completion != null)) {
                JSONObject reply = pending.download ? pending.completion.put("streamed", true)
                        : new JSONObject().put("id", pending.id);
                if (pending.stream.failure != null) {
                    reply.put("error", String.valueOf(pending.stream.failure.getMessage()))
                            .put("timeout", pending.stream.failure instanceof SocketTimeoutException);
                } else if (!pending.download) {
                    reply.put("result", xhrResponse(pending.stream.result, pending.mime))
                            .put("streamed", true);
                }
                // The final reply is queued and the request forgotten, so the per-page request
                // limit frees its slot.
                child.requests.remove(entry.getKey());
                iterator.remove();
                child.replies.add(reply);
            }
        }
    }

    String earlyStatus(Object contents) {
        return early.status(contents);
    }

    String earlyDiagnostics(Object contents) {
        return early.diagnosticSummary(contents);
    }

    /**
     * Set on the early runtime directly and replaces any earlier listener.
     */
    void setDiagnosticListener(Consumer<String> listener) {
        early.diagnosticListener = listener;
    }

    /**
     * Ends a download on the main thread. An error goes out at once. A returnBody download stores
     * completion so drainResponses sends it after the last chunk. Any other download replies
     * directly.
     */
    private void finishDownload(Instance child, String scriptId, String replyId,
            JSONObject completion, NetworkResponse handle) {
        String key = scriptId + ":" + replyId;
        child.downloads.remove(key);
        if (completion.has("error")) {
            child.responses.remove(key);
            child.requests.remove(key);
            enqueueReply(child, completion);
        } else if (handle != null) {
            handle.completion = completion;
            wakePumpNow(child);
        } else {
            child.requests.remove(key);
            enqueueReply(child, completion);
        }
    }

    /**
     * Puts the output location into the result, logs the save and tells downloadObserver. Runtime
     * exceptions from the observer are swallowed.
     */
    private void downloadResult(JSONObject reply, JSONObject result, String scriptName,
            String requestedName, String output) throws Exception {
        reply.put("result", result.put("url", output));
        log.diagnostic(ModuleLog.Source.SCRIPT,
                "GM 下载 · " + ModuleLog.scriptName(scriptName), "已保存",
                "文件　" + ModuleLog.scriptName(requestedName)
                        + "\n大小　" + result.optLong("loaded") + " bytes");
        BiConsumer<String, String> observer = downloadObserver;
        if (observer == null) return;
        try {
            observer.accept(requestedName, output);
        } catch (RuntimeException ignored) {
        }
    }

    boolean earlyReady(Object contents) {
        return early.ready(contents);
    }

    /**
     * Stops every session of the released contents and forgets it in all maps and in the early
     * runtime.
     */
    void release(Object contents) {
        for (Session session : new ArrayList<>(documents.values())) {
            if (session.contents.get() == contents) stopPage(session);
        }
        documents.values().removeIf(session -> session.contents.get() == contents);
        sessions.remove(contents);
        primaryPages.remove(contents);
        early.forget(contents);
    }

    void observeTab(Object contents) {
        early.observe(contents);
    }

    void prepareNavigation(Object contents, int tabId, long committedOrdinal) {
        early.prepareNavigation(contents, tabId, committedOrdinal);
    }

    /**
     * Runs at most once. It stops sessions, cancels pickers, closes MCP, cookie access and
     * notifications, drops every callback pending on the main handler and interrupts both pools.
     */
    void close() {
        if (closed) return;
        closed = true;
        for (Session session : new ArrayList<>(documents.values())) stopPage(session);
        ScriptDownloadPicker.cancelOwner(this);
        documents.clear();
        sessions.clear();
        primaryPages.clear();
        mcp.close();
        browserMcp.shutdown();
        cookies.close();
        if (notifications != null) notifications.close();
        main.removeCallbacksAndMessages(null);
        early.close();
        preparation.shutdownNow();
        network.shutdownNow();
        // 等待工作线程全部退出后再关闭早注入运行时与存储。
        Thread lifecycle = ReloadWorkers.thread(() -> {
            try {
                while (!preparation.awaitTermination(1, TimeUnit.SECONDS)) {
                }
                while (!network.awaitTermination(1, TimeUnit.SECONDS)) {
                }
                early.awaitClosed();
                store.close();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }, "userscript-engine-cleanup");
        // A daemon thread, so waiting for the pools cannot keep the process alive.
        lifecycle.setDaemon(true);
        lifecycle.start();
    }

    /**
     * Queues an mcpRestore event on resume when MCP is on and the instance is current, using the
     * new epoch as its sequence.
     */
    private void restoreMcp(Instance child) {
        Object contents = child.contents();
        if (!mcp.enabled() || contents == null || !currentInstance(child)
                || ChromeHost.incognito(contents)) {
            return;
        }
        try {
            child.replies.add(new JSONObject()
                    .put("event", "mcpRestore").put("sequence", child.epoch));
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers the activity with the MCP host and, through reflection, observes the contents of
     * every open tab. Any reflection failure is ignored.
     */
    void observeActivity(Activity activity) {
        if (closed || activity == null
                || activity.isFinishing() || activity.isDestroyed() || !ChromeHostResolver.ready()) {
            return;
        }
        try {
            Object model = ChromeHost.model(activity);
            mcpHost.remember(activity);
            int count = (Integer) HostReflection.callMethod(model, "getCount");
            for (int i = 0; i < count; i++) {
                Object tab = HostReflection.callMethod(model, "getTabAt", i);
                if (!ScriptBrowser.closed(tab)) {
                    early.observe(HostReflection.callMethod(tab, "getWebContents"));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    ScriptMcp mcp() {
        return mcp;
    }

    public Session session(Object contents) {
        return sessions.get(contents);
    }

    void notificationIntent(Intent intent) {
        if (notifications != null) notifications.intent(intent);
    }

    /**
     * Builds a status snapshot for the page UI. There is one placeholder per expected script,
     * carrying its preparation error or the early status, and each current instance's answer is
     * merged over them. The callback gets null if the page is not current or nothing was
     * dispatched.
     */
    public void snapshot(Session session, Consumer<JSONObject> callback) {
        if (session == null || !currentPage(session) || !session.dispatched) {
            callback.accept(null);
            return;
        }
        try {
            JSONArray scripts = new JSONArray();
            String earlyMessage = early.status(session.contents.get());
            for (String id : session.expectedIds) {
                String error = session.prepErrors.get(id);
                // A script already running in a main-frame instance gets an empty placeholder
                // error, since that instance's answer replaces it.
                boolean mainChild = hasMainFrameChild(session, id);
                scripts.put(new JSONObject().put("id", id)
                        .put("status", error != null ? "error" : "pending")
                        .put("error", error != null ? error
                                : mainChild ? "" : earlyMessage)
                        .put("instances", 0).put("runnable", false)
                        .put("menus", new JSONArray()));
            }
            JSONObject merged = new JSONObject().put("token", session.token)
                    .put("scripts", scripts);
            snapshotChildren(session,
                    new ArrayList<>(session.children), merged, callback);
        } catch (Exception e) {
            callback.accept(null);
        }
    }

    /**
     * Asks each current instance for its snapshot and, once the last answer arrives, merges all of
     * them in instance order.
     */
    private void snapshotChildren(Session session, List<Instance> children,
            JSONObject merged, Consumer<JSONObject> callback) {
        if (closed || !currentPage(session)) {
            callback.accept(null);
            return;
        }
        List<Instance> active = new ArrayList<>(children.size());
        for (Instance child : children) if (currentInstance(child)) active.add(child);
        if (active.isEmpty()) {
            callback.accept(merged);
            return;
        }
        // Answers may arrive in any order. Slots keep the merge order, and the counter detects the
        // last answer.
        JSONObject[] payloads = new JSONObject[active.size()];
        int[] remaining = {active.size()};
        for (int index = 0; index < active.size(); index++) {
            Instance child = active.get(index);
            int slot = index;
            snapshotOne(child, payload -> {
                try {
                    if (currentInstance(child)) {
                        String id = child.earlyHandle.entry.id;
                        JSONObject mergedFrame;
                        // A missing or empty answer becomes an error entry with the handle's
                        // failure or a generic message.
                        if (payload == null || payload.getJSONArray("scripts").length() <= 0) {
                            mergedFrame = new JSONObject().put("id", id)
                                    .put("status", "error").put("menus", new JSONArray())
                                    .put("error", child.earlyHandle.failure == null
                                            ? "框架脚本通信中断，请刷新页面"
                                            : child.earlyHandle.failure);
                        } else {
                            mergedFrame = payload.getJSONArray("scripts").getJSONObject(0);
                        }
                        mergedFrame.put("instances", 1)
                                .put("runnable", authorized(child, id) != null);
                        JSONArray menus = mergedFrame.getJSONArray("menus");
                        for (int menu = 0; menu < menus.length(); menu++) {
                            JSONObject item = menus.getJSONObject(menu);
                            // Each menu item carries the frame route, so command can find this
                            // instance.
                            item.put("frame", child.menuRoute);
                            // Sub-frame menus get the site appended to their title and the frame
                            // URL as hint.
                            if (!child.earlyHandle.mainFrame()) {
                                String site = UserScript.site(child.url);
                                item.put("title", item.optString("title") + " · " + site)
                                        .put("hint", child.url);
                            }
                        }
                        payloads[slot] = mergedFrame;
                    }
                } catch (Exception ignored) {
                }
                // Only the final answer goes on to merge and calls the callback.
                if (--remaining[0] != 0) return;
                try {
                    if (closed || !currentPage(session)) {
                        callback.accept(null);
                        return;
                    }
                    JSONArray scripts = merged.getJSONArray("scripts");
                    for (JSONObject mergedFrame : payloads) {
                        if (mergedFrame != null) mergeSnapshot(scripts, mergedFrame);
                    }
                    callback.accept(merged);
                } catch (Exception ignored) {
                    callback.accept(null);
                }
            });
        }
    }

    /**
     * Merges one frame entry into the list. A placeholder is replaced. An existing entry adds
     * instances, ORs runnable, lets error win over injected and appends menus. An unknown id is
     * appended.
     */
    private static void mergeSnapshot(JSONArray scripts, JSONObject frame)
            throws Exception {
        for (int index = 0; index < scripts.length(); index++) {
            JSONObject target = scripts.getJSONObject(index);
            if (!frame.getString("id").equals(target.optString("id"))) continue;
            // 尚无运行实例的占位项直接由框架结果替换。
            if (target.optInt("instances") == 0) {
                scripts.put(index, frame);
                return;
            }
            target.put("instances", target.optInt("instances") + frame.optInt("instances"));
            target.put("runnable", target.optBoolean("runnable")
                    || frame.optBoolean("runnable"));
            if ("error".equals(frame.optString("status"))) {
                target.put("status", "error").put("error", frame.optString("error"));
            } else if (!"error".equals(target.optString("status"))
                    && "injected".equals(frame.optString("status"))) {
                target.put("status", "injected");
            }
            JSONArray additions = frame.getJSONArray("menus");
            JSONArray menus = target.getJSONArray("menus");
            for (int item = 0; item < additions.length(); item++) menus.put(additions.get(item));
            return;
        }
        scripts.put(frame);
    }

    /**
     * Asks the instance bridge for its snapshot. A non-string answer, or one without scripts,
     * gives null.
     */
    private void snapshotOne(Instance child, Consumer<JSONObject> callback) {
        if (!currentInstance(child)) {
            callback.accept(null);
            return;
        }
        evaluateBridge(child, "snapshot", new JSONArray().put(child.token), true, response -> {
            try {
                JSONObject object;
                if (response instanceof String) {
                    object = new JSONObject((String) response);
                } else {
                    object = null;
                }
                callback.accept(object == null || !object.has("scripts") ? null : object);
            } catch (Exception e) {
                callback.accept(null);
            }
        });
    }

    public void command(Session session, String id, String operation,
            Consumer<Boolean> callback) {
        command(session, id, operation, "", callback);
    }

    // 按菜单路由和脚本 id 找到框架实例。
    static Instance menuTarget(Iterable<Instance> children, String scriptId, String frameId) {
        // menuTarget picks the instance with the given route that runs the script.
        for (Instance child : children) {
            if (child.menuRoute.equals(frameId) && child.sources.containsKey(scriptId)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Without a route, the first main-frame instance running the script is used.
     */
    private static Instance mainMenuTarget(Iterable<Instance> children, String scriptId) {
        for (Instance child : children) {
            if (child.earlyHandle.mainFrame() && child.sources.containsKey(scriptId)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Runs a menu command in the target instance after the same checks authorized makes. The
     * callback gets true only when the page answers Boolean true.
     */
    public void command(Session session, String id, String operation, String frameId,
            Consumer<Boolean> callback) {
        Instance child = !frameId.isEmpty() ? menuTarget(session.children, id, frameId)
                : mainMenuTarget(session.children, id);
        if (child == null) {
            callback.accept(false);
            return;
        }
        ScriptStore.Entry entry = store.find(id);
        if (!currentInstance(child) || entry == null || !store.runnable(entry, child.initialUrl)
                || !entry.script.source.equals(child.sources.get(id))) {
            callback.accept(false);
            return;
        }
        evaluateBridge(child, "command", new JSONArray().put(id).put(operation), false,
                result -> callback.accept(Boolean.TRUE.equals(result)));
    }

    /**
     * Builds what the page runtime needs to run a script: source, run-at, grants, dependencies,
     * metadata, update URL and current values. A dependency failure is reported under error
     * instead of thrown.
     */
    JSONObject configuration(ScriptStore.Entry entry, ScriptNetwork.Cancellation cancellation)
            throws Exception {
        UserScript script = entry.script;
        JSONObject configuration = new JSONObject()
                .put("id", entry.id)
                .put("source", script.source).put("runAt", script.runAt)
                .put("topLevelAwait", script.topLevelAwait())
                .put("grants", new JSONArray(script.values("grant")));
        try {
            // Dependencies are loaded once and cached in the store. The cancellation ends loading
            // when the page is left.
            JSONObject assets = store.assets(entry);
            if (assets == null) {
                assets = ScriptDependencies.load(script, cancellation);
                store.cacheAssets(entry, assets);
            }
            configuration.put("requires", assets.getJSONArray("requires"))
                    .put("resources", assets.getJSONObject("resources"));
        } catch (Exception error) {
            configuration.put("error", "依赖加载失败：" + error.getMessage());
        }
        configuration.put("uuid", entry.id).put("updatedAt", entry.updatedAt);
        // @updateURL takes precedence over the install source. An empty value or 'none' is left
        // out.
        String updateUrl = script.values("updateURL").isEmpty()
                ? entry.sourceUrl : script.values("updateURL").get(0);
        if (!updateUrl.isEmpty() && !updateUrl.equalsIgnoreCase("none")) {
            try {
                configuration.put("updateUrl", ScriptRemote.url(updateUrl));
            } catch (IllegalArgumentException ignored) {
                // 无效的更新地址不写入配置。
            }
        }
        // meta is the header from the opening marker through the closing one. 18 is the length of
        // the closing marker.
        int headerStart = Math.max(0, script.source.indexOf("// ==UserScript=="));
        int headerEnd = script.source.indexOf("// ==/UserScript==") + 18;
        return configuration.put("info", new JSONObject(script.info())).put("meta",
                script.source.substring(headerStart, headerEnd)).put("values", store.values(entry.id));
    }

    /**
     * Takes an early-runtime handle for one script in one frame, creates the session if needed,
     * and adds an Instance. Returns false when nothing could be decided yet: no session, the time
     * origin still unknown, or the handle or page not current. Returns true when the handle was
     * dealt with, including when it was skipped.
     */
    boolean attachEarly(Object contents, ScriptEarlyRuntime.Handle handle) {
        if (closed) return false;
        Session session = sessions.get(contents);
        if (session == null) {
            try {
                WeakReference<Object> mapped = primaryPages.get(contents);
                Object page = mapped == null ? null : mapped.get();
                Object frame = ChromeHost.mainFrame(contents);
                if (page == null || frame == null) return false;
                String url = ChromeHost.frameUrl(frame);
                if (UserScript.webUri(url) == null) return false;
                session = documentSession(contents, page, frame, url);
            } catch (Throwable ignored) {
                return false;
            }
        }
        // For a new session the first call only starts reading the time origin.
        if (session.timeOrigin == null) {
            readTimeOrigin(session);
            return false;
        }
        if (!handle.belongs(session.timeOrigin) || !currentPage(session)) return false;
        // The first main-frame handle, seen before the runtime starts, sets initialUrl to the
        // handle's URL.
        if (handle.mainFrame() && !session.runtimeStarted && session.children.isEmpty()) {
            session.initialUrl = handle.url;
        }
        ScriptStore.Entry entry = store.find(handle.entry.id);
        // A script that is missing, changed or not runnable is accepted without creating an
        // instance.
        if (entry == null || !entry.sameContent(handle.entry)
                || !store.runnable(entry, handle.url)) return true;
        // Only one instance per script per frame.
        for (Instance child : session.children) {
            if (!child.stopped && child.sources.containsKey(entry.id)
                    && child.earlyHandle.sameFrame(handle)) return true;
        }
        Instance child = new Instance(session, handle, handle.url,
                needsBridge(entry.script));
        child.sources.put(entry.id, entry.script.source);
        session.children.add(child);
        session.sources.put(entry.id, entry.script.source);
        int epoch = child.epoch;
        // The first pump is posted, not run inline, and uses the new instance's epoch.
        main.post(() -> pump(child, epoch));
        return true;
    }

    /**
     * Drops instances whose frames are gone, while archived frames are only suspended. A dropped
     * script also leaves session.sources if no other instance runs it and it no longer matches the
     * page's initialUrl.
     */
    void pruneFrames(Object contents) {
        Session session = sessions.get(contents);
        if (session == null) return;
        for (Instance child : new ArrayList<>(session.children)) {
            if (child.earlyHandle.live()) continue;
            if (child.earlyHandle.archived()) {
                // 归档的框架只挂起，不停止。
                suspendInstance(child);
                continue;
            }
            stopInstance(child);
            session.children.remove(child);
            String id = child.earlyHandle.entry.id;
            ScriptStore.Entry current = store.find(id);
            if ((current == null || !current.script.matches(session.initialUrl))
                    && session.children.stream().noneMatch(other -> other.sources.containsKey(id))) {
                session.sources.remove(id);
            }
        }
    }

    /**
     * Returns the page's existing session, or creates one, makes it current for contents and
     * starts reading its time origin.
     */
    private Session documentSession(Object contents, Object page, Object frame, String url) {
        Session session = documents.get(page);
        if (session != null) return session;
        session = new Session(contents, page, frame, url);
        documents.put(page, session);
        sessions.put(contents, session);
        readTimeOrigin(session);
        return session;
    }

    /**
     * Reads performance.timeOrigin from the frame, with only one read at a time. A number attaches
     * the early runtime and retries queued injections. A failed read retries after 150 ms only
     * while injections are waiting on their deadline.
     */
    private void readTimeOrigin(Session session) {
        if (session.timeOriginPending || session.timeOrigin != null || !currentPage(session)) return;
        session.timeOriginPending = true;
        int epoch = session.epoch;
        evaluate(session.frame.get(), "performance.timeOrigin", value -> {
            session.timeOriginPending = false;
            if (closed || session.epoch != epoch || !currentPage(session)) return;
            if (value instanceof Number) {
                session.timeOrigin = ((Number) value).doubleValue();
                early.attach(session.contents.get());
                if (!session.deferredContentConfigs.isEmpty()) {
                    dispatchDeferredContent(session, epoch);
                }
            } else if (!session.deferredContentConfigs.isEmpty()
                    && session.deferredTimeout != null) {
                main.postDelayed(() -> readTimeOrigin(session), 150);
            }
        });
    }

    private void evaluateBridge(Instance child, String token, JSONArray payload,
            boolean tokenOnly, Consumer<Object> callback) {
        early.evaluate(child.earlyHandle, token, payload, tokenOnly, callback);
    }

    /**
     * Evaluates JavaScript in a frame through the host's callback interface and passes on the
     * parsed JSON value. It passes null on failure, after 5 s without an answer, or for an answer
     * over 1 MiB, and the callback runs at most once.
     */
    private void evaluate(Object frame, String script, Consumer<Object> callback) {
        var answered = new AtomicBoolean();
        var timeout = (Runnable) () -> {
            if (answered.compareAndSet(false, true)) callback.accept(null);
        };
        try {
            if (ChromeHost.nativePointer(frame) == 0) {
                callback.accept(null);
                return;
            }
            ClassLoader loader = frame.getClass().getClassLoader();
            Object callbackProxy = Proxy.newProxyInstance(loader, new Class[]{
                Class.forName("org.chromium.content_public.browser.JavaScriptCallback",
                        false, loader)}, (proxy, method, args) -> {
                // Object methods are answered on the proxy itself, so it works in hash maps and
                // logs.
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    if (method.getName().equals("equals")) return proxy == args[0];
                    return "UserscriptCallback";
                }
                if (answered.compareAndSet(false, true)) {
                    // 结果已到，撤掉超时回调。
                    main.removeCallbacks(timeout);
                    Object value = null;
                    // Only a single string argument of up to 1 MiB is parsed. Anything else, or
                    // text that fails to parse, gives null.
                    if (args != null && args.length == 1 && args[0] instanceof String
                            && ((String) args[0]).length() <= 1_048_576) {
                        try {
                            value = new JSONTokener((String) args[0]).nextValue();
                        } catch (Exception ignored) {
                        }
                    }
                    callback.accept(value);
                }
                return null;
            });
            // The timeout is armed before evaluation starts, so a frame that never answers still
            // releases the callback.
            main.postDelayed(timeout, 5_000);
            ChromeHost.evaluate(frame, script, callbackProxy);
        } catch (Throwable error) {
            main.removeCallbacks(timeout);
            if (answered.compareAndSet(false, true)) callback.accept(null);
            Log.i("Torvetia", "US_EVALUATE_FAILED type=" + error.getClass().getSimpleName());
        }
    }
}
