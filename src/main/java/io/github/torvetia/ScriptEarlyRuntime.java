/*
 * Keeps one DevTools protocol connection per observed Android tab contents and uses it to
 * pre-register enabled userscripts that need preloading, so they run on each new document of the
 * top frame and of attached iframe sessions. Connection.refresh decides on the main side whether
 * anything changed, then does the blocking protocol work on a two-thread preparation pool under
 * registrationLock and records the applied store revisions. Protocol events feed frame tracking,
 * while debug-console announcements from the injected scripts become Handles that are attached to
 * the engine on the main looper. A one-second tick drives refreshes and attaching, and evaluate
 * calls functions on an announced object; close must come before awaitClosed.
 */
package io.github.torvetia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScriptEarlyRuntime {
    /**
     * Delay applied when only script values changed while the connection is alive: if values first
     * look stale at 10,000 ms, a refresh at 10,900 ms (900 elapsed) is deferred and one at 11,600
     * ms (1,600 elapsed) re-registers.
     */
    static final long VALUES_REFRESH_DEBOUNCE_MS = 1500L;

    /**
     * One DevTools session: the root page uses session "" with parent "", and every attached
     * iframe uses its own session id with the session that reported it as parent.
     */
    static final class Target {
        /**
         * Maps a Prepared announce value to the identifier returned by
         * Page.addScriptToEvaluateOnNewDocument on this session; the page primitive, anchor and
         * flush scripts are kept in their own fields instead.
         */
        final Map<String, String> registrations = new HashMap<>();
        final String session;
        final String parent;
        /**
         * Set only as the last step of a successful initialize, so a target whose registrations
         * failed part-way is initialized again on the next refresh.
         */
        volatile boolean initialized;
        volatile String failure;
        /**
         * Taken from the attach event and cleared once Runtime.runIfWaitingForDebugger succeeds;
         * releaseTargets resumes child sessions still flagged here.
         */
        volatile boolean waitingForDebugger;
        /**
         * Future of this session's Target.setAutoAttach call; refresh issues a new one when it
         * completed exceptionally, and ready() stays false while it is pending or failed.
         */
        volatile CompletableFuture<JSONObject> childDiscovery;
        /**
         * Set by applyInherited; initialize then sends Page.disable and Runtime.removeBinding
         * before re-enabling so the inherited session starts from a fresh enable and binding.
         */
        volatile boolean nativelyInherited;
        String anchorRegistration;
        String pagePrimRegistration;
        String pageFlushRegistration;
        Target(String session, String parent) { this.session = session; this.parent = parent; }

        /**
         * A target counts as ready only after initialize finished and child discovery is either
         * absent or done without failure; ready(Object) requires this of every target.
         */
        boolean ready() {
            CompletableFuture<JSONObject> discovery = childDiscovery;
            return initialized
                    && (discovery == null || discovery.isDone() && !discovery.isCompletedExceptionally());
        }
    }

    /**
     * One prepared registration of a script; the random key, token and both announce values are
     * new for each instance, so preparing the same script again yields a new announce that
     * findAnnouncement can tell apart from older ones.
     */
    private static final class Prepared {
        /**
         * A UUID with its dashes removed is 32 hex characters, so the key is the fixed prefix plus
         * those 32 characters.
         */
        final String key = "__userscript_" + UUID.randomUUID().toString().replace("-", "");
        final String token = UUID.randomUUID().toString();
        final String announce = UUID.randomUUID().toString();
        /**
         * Baked into the auto-world fallback source in place of announce, so an announcement
         * carrying this value is matched as the fallback variant.
         */
        final String fallbackAnnounce = UUID.randomUUID().toString();
        final ScriptStore.Entry entry;
        final String realm;
        /**
         * Filled in by refresh: policy and values are kept as strings to compare against the next
         * configuration, and fallbackSource is set only for auto-world scripts.
         */
        String source, policy, values, fallbackSource;
        Prepared(ScriptStore.Entry entry) {
            // Scripts asking for the page world or for auto selection start in realm "page"; all
            // others run in "content".
            this(entry, entry.script.pageWorld() || entry.script.autoWorld() ? "page" : "content");
        }
        Prepared(ScriptStore.Entry entry, String realm) {
            this.entry = entry;
            this.realm = realm;
        }
    }

    /**
     * Applies registration identifiers handed over by the native bridge; a null map or target
     * changes nothing and returns false, leaving nativelyInherited unset.
     */
    static boolean applyInherited(Target target, Map<String, String> ids) {
        if (target == null || ids == null) return false;
        target.nativelyInherited = true;
        for (Map.Entry<String, String> e : ids.entrySet()) {
            // The three reserved keys fill the special registration fields; every other key is
            // treated as an announce value mapped to its registration identifier.
            if ("__anchor__".equals(e.getKey())) target.anchorRegistration = e.getValue();
            else if ("__page_prim__".equals(e.getKey())) target.pagePrimRegistration = e.getValue();
            else if ("__page_flush__".equals(e.getKey())) target.pageFlushRegistration = e.getValue();
            else target.registrations.put(e.getKey(), e.getValue());
        }
        return true;
    }

    /** 撤销目标上的注册脚本、唤醒绑定与自动附加；子会话排在根会话之前，
     *  单条命令失败不影响其余命令。 */
    static CompletableFuture<Void> releaseTargets(Collection<Target> released,
            String wakeBinding, CleanupTransport transport) {
        // Copied before sorting so the caller's collection is not reordered.
        List<Target> targets = new ArrayList<>(released);
        // Boolean natural order puts false before true, so child sessions (non-empty) sort ahead
        // of the root session.
        targets.sort(Comparator.comparing(t -> t.session.isEmpty()));
        List<CompletableFuture<?>> commands = new ArrayList<>();
        // First pass: child sessions still paused at start are resumed before their hooks are
        // removed.
        for (Target target : targets)
            if (target.waitingForDebugger && !target.session.isEmpty())
                cleanupCommand(transport, commands, target.session,
                        "Runtime.runIfWaitingForDebugger", Collections.emptyMap());
        for (Target target : targets) {
            // LinkedHashSet removes duplicate identifiers while keeping script registrations first
            // and the anchor last.
            Set<String> ids = new LinkedHashSet<>(target.registrations.values());
            if (target.pagePrimRegistration != null) ids.add(target.pagePrimRegistration);
            if (target.pageFlushRegistration != null) ids.add(target.pageFlushRegistration);
            if (target.anchorRegistration != null) ids.add(target.anchorRegistration);
            for (String identifier : ids)
                cleanupCommand(transport, commands, target.session,
                        "Page.removeScriptToEvaluateOnNewDocument",
                        Map.of("identifier", identifier));
            // Each target also drops the wake binding and disables the Runtime and Page domains
            // after its scripts are removed.
            cleanupCommand(transport, commands, target.session,
                    "Runtime.removeBinding", Map.of("name", wakeBinding));
            cleanupCommand(transport, commands, target.session,
                    "Runtime.disable", Collections.emptyMap());
            cleanupCommand(transport, commands, target.session,
                    "Page.disable", Collections.emptyMap());
        }
        // Auto-attach is switched off in a last pass, after every target has been cleaned.
        for (Target target : targets)
            cleanupCommand(transport, commands, target.session, "Target.setAutoAttach",
                    Map.of("autoAttach", false, "waitForDebuggerOnStart", false,
                            "flatten", true));
        // Every entry was mapped through handle to null, so the combined future never completes
        // exceptionally; with no targets it completes at once.
        return CompletableFuture.allOf(commands.toArray(new CompletableFuture[0]));
    }

    @FunctionalInterface
    interface CleanupTransport {
        CompletableFuture<?> command(String session, String method, Map<String, Object> args);
    }

    /**
     * Adds the command's future with errors turned into null, and skips the command entirely when
     * the transport throws synchronously.
     */
    private static void cleanupCommand(CleanupTransport transport,
            List<CompletableFuture<?>> commands, String session,
            String method, Map<String, Object> args) {
        try {
            commands.add(transport.command(session, method, args)
                    .handle((value, error) -> null));
        } catch (RuntimeException ignored) { }
    }

    /**
     * One announced script instance in one execution context: objectId names the remote object
     * passed as runtime to evaluate, and the fallback flag swaps in the fallback announce and
     * forces the content realm.
     */
    static final class Handle {
        final Connection connection;
        final ScriptDevTools client;
        final ScriptStore.Entry entry;
        final String objectId;
        final String key, token, announce, url, realm;
        final ScriptFrames.Context context;
        final double timeOrigin;
        /**
         * attached holds the result of engine.attachEarly; wakeQueued coalesces wake bindings and
         * is changed under the handles lock.
         */
        boolean attached, wakeQueued;
        /**
         * Written by evaluate with the latest communication error, and reset to null on a
         * successful call.
         */
        volatile String failure;
        Handle(Connection connection, Prepared item, String objectId, String url,
                ScriptFrames.Context context, double timeOrigin, boolean fallback) {
            this.connection = connection;
            client = connection.client;
            entry = item.entry;
            this.objectId = objectId;
            key = item.key;
            token = item.token;
            announce = fallback ? item.fallbackAnnounce : item.announce;
            this.url = url;
            this.context = context;
            this.timeOrigin = timeOrigin;
            realm = fallback ? "content" : item.realm;
        }
        /**
         * The client identity check makes every handle from an earlier client dead as soon as the
         * connection replaces its client, even if the frame still exists.
         */
        boolean live() {
            return client != null && client == connection.client && !client.isClosed()
                    && connection.frames.live(context);
        }
        boolean archived() {
            return client != null && client == connection.client && !client.isClosed()
                    && connection.frames.archived(context);
        }
        /**
         * Requires the document's time origin reported by the anchor to equal the one in the
         * announcement, on top of the frame tracker's own check of the candidate.
         */
        boolean belongs(double candidateTimeOrigin) {
            return live() && context.document.timeOrigin != null
                    && context.document.timeOrigin == timeOrigin
                    && connection.frames.belongs(context, candidateTimeOrigin);
        }
        /**
         * Reference comparison: true only when this document is its own top document.
         */
        boolean mainFrame() { return context.document == context.document.top; }
        String currentUrl() { return context.document.url; }
        boolean sameFrame(Handle other) { return context.document == other.context.document; }
    }

    /**
     * Per-tab state; the contents is held weakly so the tab can be collected, and tick disposes
     * the connection once the reference clears. The binding name, anchor, keys and secrets are
     * fresh random values per connection and are baked into every generated source.
     */
    private final class Connection {
        final WeakReference<Object> contents;
        final int tabId;
        final String wakeBinding =
                "__userscript_wake_" + UUID.randomUUID().toString().replace("-", "");
        final String anchor = UUID.randomUUID().toString();
        final String pagePrimKey =
                "__cp_prim_" + UUID.randomUUID().toString().replace("-", "");
        final String pageStageSecret = UUID.randomUUID().toString().replace("-", "");
        final String inheritSecret = UUID.randomUUID().toString().replace("-", "");
        final ScriptFrames frames = new ScriptFrames();
        /**
         * Keyed by session id, with "" for the root; ConcurrentHashMap because event handlers,
         * main-looper callbacks and preparation threads all read it.
         */
        final Map<String, Target> targets = new ConcurrentHashMap<>();
        /**
         * Announce values already sent as fallbacks per context, so each auto script falls back at
         * most once per context.
         */
        final Map<ScriptFrames.Context, Set<String>> fallbacks = new ConcurrentHashMap<>();
        // 按需注入的脚本，最多保留 128 个。
        final Map<String, Prepared> onDemand = Collections.synchronizedMap(
                new LinkedHashMap<String, Prepared>(16, 0.75f, false) {
                    @Override protected boolean removeEldestEntry(Map.Entry<String, Prepared> e) {
                        return size() > 128;
                    }
                });
        /**
         * Script ids already injected per document by injectContentNow; prune drops every document
         * except the current main document.
         */
        final Map<ScriptFrames.Document, Set<String>> onDemandSent = new ConcurrentHashMap<>();
        /**
         * Serializes the preparation work of refresh, iframe initialization and disconnectIdle so
         * registrations are never changed by two threads at once.
         */
        final Object registrationLock = new Object();
        /**
         * Current registrations keyed by announce value; existingById in refresh re-keys them by
         * script id.
         */
        final Map<String, Prepared> prepared = new ConcurrentHashMap<>();
        // 被替换但内容相同的旧注册，仍可认领其公告；最多保留 64 个。
        final Map<String, Prepared> retiredPrepared = Collections.synchronizedMap(
                new LinkedHashMap<String, Prepared>(16, 0.75f, true) {
                    @Override protected boolean removeEldestEntry(Map.Entry<String, Prepared> e) {
                        return size() > 64;
                    }
                });
        /**
         * Announcements that arrived before their frame was live or its address settled; guarded
         * by its own monitor and capped at 256 entries in event.
         */
        private final List<PendingAnnouncement> pendingAnnouncements = new ArrayList<>();
        /**
         * Guarded by synchronizing on the list itself and capped at 256 handles in
         * completeAnnouncement.
         */
        final List<Handle> handles = new ArrayList<>();
        volatile ScriptDevTools client;
        /**
         * Raised for each new client, on disconnectIdle and on dispose; event and disconnect
         * callbacks capture the value they were created with and ignore everything once it has
         * moved on.
         */
        volatile int connectionGeneration;
        /**
         * Store revisions last fully applied: revision for the whole configuration, the other two
         * for scripts and values; -1 means nothing valid is applied and forces another pass.
         */
        volatile long revision = -1L, appliedConfigRevision = -1L, appliedValuesRevision = -1L;
        /**
         * Wall-clock time when stale values were first seen, or 0 when values are current.
         */
        volatile long valuesDirtySince;
        /**
         * Uptime deadline set once by prepareNavigation; before it passes the fatal-error backoff
         * is 80 ms.
         */
        volatile long startupDeadline;
        final long createdAt = SystemClock.uptimeMillis();
        /**
         * Wall-clock time before which refresh does nothing after a failure.
         */
        volatile long retryAfter;
        volatile int disconnectStreak;
        /**
         * Cancellation for the configuration fetch in progress, so refresh and dispose can abort a
         * slow load.
         */
        volatile ScriptNetwork.Cancellation loading;
        /**
         * busy is true from the moment a background job is queued until its finally block ends;
         * refresh returns early and ready() is false meanwhile.
         */
        volatile boolean busy, disposed;
        volatile String failure;

        Connection(Object contents, int tabId) {
            this.contents = new WeakReference<>(contents);
            this.tabId = tabId;
        }

        /** 按当前配置建立或拆除 CDP 连接，并在后台线程同步早期脚本的注册。 */
        void refresh() {
            // Revisions are read once and captured by the background job, so the job applies
            // against this snapshot; a later store change leaves revision behind and the next
            // refresh runs again.
            long configured = store.configurationRevision();
            long configuredScripts = store.scriptConfigurationRevision();
            long configuredValues = store.valuesRevision();
            if (disposed) return;
            boolean needed = demand().scripts();
            // A fetch in flight is aborted even while busy, so preparation stops loading as soon
            // as no script needs preloading.
            if (!needed) {
                ScriptNetwork.Cancellation current = loading;
                if (current != null) current.abort();
            }
            if (busy) return;
            ScriptDevTools current = client;
            if (!needed) {
                // With no client and no demand there is nothing to tear down, so the revisions are
                // recorded and any failure state is reset directly.
                if (current == null) {
                    revision = configured;
                    appliedConfigRevision = configuredScripts;
                    appliedValuesRevision = configuredValues;
                    valuesDirtySince = 0;
                    disconnectStreak = 0;
                    failure = null;
                    retryAfter = 0;
                    return;
                }
                busy = true;
                // Tear-down runs on the preparation pool because disconnectIdle blocks for up to 2
                // seconds waiting on cleanup commands.
                preparation.execute(() -> {
                    synchronized (registrationLock) {
                        try {
                            disconnectIdle();
                            revision = configured;
                            appliedConfigRevision = configuredScripts;
                            appliedValuesRevision = configuredValues;
                            valuesDirtySince = 0;
                            disconnectStreak = 0;
                            failure = null;
                            retryAfter = 0;
                        } finally {
                            busy = false;
                        }
                    }
                });
                return;
            }
            boolean alive = current != null && !client.isClosed();
            // Same configuration on a live client means nothing to do, and any pending values
            // debounce is cleared.
            if (alive && revision == configured) {
                valuesDirtySince = 0;
                return;
            }
            long now = System.currentTimeMillis();
            // Within the backoff window set by a failure, refresh waits for a later call.
            if (now < retryAfter) return;
            // A dead client makes both kinds of state stale, so the whole registration is redone
            // without debouncing.
            boolean scriptConfigurationStale = !alive
                    || appliedConfigRevision != configuredScripts;
            boolean valuesStale = !alive || appliedValuesRevision != configuredValues;

            // 只有脚本值变化时先防抖，再重新注册。
            if (alive && !scriptConfigurationStale && valuesStale) {
                // The first stale sighting starts the debounce clock; later refreshes measure
                // elapsed time from it until the values are applied.
                if (valuesDirtySince == 0L) valuesDirtySince = now;
                if (shouldDeferValuesRefresh(false, true, now - valuesDirtySince)) return;
            }

            busy = true;
            preparation.execute(() -> {
                String error = null;
                try {
                    // Filled under the lock and read outside it, so the slow per-script
                    // preparation runs without holding registrationLock.
                    Map<String, Prepared> existingById = new HashMap<>();
                    synchronized (registrationLock) {
                        // Demand may have dropped between scheduling and running, so it is checked
                        // again before connecting.
                        if (disposed || !needed()) {
                            disconnectIdle();
                            revision = configured;
                            return;
                        }
                        // A new client invalidates every identifier, context and handle of the
                        // previous one, so all per-connection state is cleared first.
                        if (client == null || client.isClosed()) {
                            targets.clear(); frames.clear(); fallbacks.clear();
                            onDemand.clear(); onDemandSent.clear();
                            prepared.clear(); retiredPrepared.clear();
                            synchronized (pendingAnnouncements) { pendingAnnouncements.clear(); }
                            synchronized (handles) { handles.clear(); }
                            // The generation is captured in both callbacks, so messages and
                            // disconnects from this client are ignored once it is replaced.
                            int generation = ++connectionGeneration;
                            client = new ScriptDevTools(tabId,
                                    message -> { if (!disposed && connectionGeneration == generation) event(message); },
                                    reason -> main.post(() -> {
                                        if (disposed || connectionGeneration != generation) return;
                                        failure = "早期脚本连接已断开，请刷新页面";
                                        revision = -1L;
                                        appliedConfigRevision = -1L;
                                    }));
                            Target root = new Target("", "");
                            targets.put("", root);
                            // Root initialization failures propagate to the outer catch, which
                            // closes the client and schedules a reconnect.
                            initialize(root);
                            main.post(() -> {
                                Object view = contents.get();
                                if (view != null && !disposed) engine.onEarlyConnected(view);
                            });
                        }
                        // dispose may have run while connecting; the new client is then closed
                        // here instead of being kept.
                        if (disposed) {
                            client.close();
                            client = null;
                            return;
                        }
                        // Iterates over a copy because evictTarget may remove entries; only root
                        // failures become the connection error, while child failures stay on their
                        // target.
                        for (Target target : new ArrayList<>(targets.values())) {
                            try {
                                if (target.childDiscovery != null
                                        && target.childDiscovery.isCompletedExceptionally())
                                    discoverChildren(target, client);
                                if (!target.initialized) initialize(target);
                                if (target.session.isEmpty() && target.failure != null)
                                    error = target.failure;
                            } catch (Exception e) {
                                if (!target.session.isEmpty() && CdpErrors.isAlreadyRemoved(e)) {
                                    // A child session already gone is dropped quietly instead of
                                    // being reported.
                                    evictTarget(target);
                                } else if (target.session.isEmpty()) {
                                    error = "早期脚本初始化失败：" + CdpErrors.message(e);
                                } else {
                                    target.failure = "iframe 状态同步失败：" + CdpErrors.message(e);
                                }
                            }
                        }
                        for (Prepared item : prepared.values()) existingById.put(item.entry.id, item);
                    }
                    // Only enabled scripts without limitations that need preloading are kept, and
                    // only when the store allows the "global" scope; LinkedHashMap keeps store
                    // order.
                    Map<String, ScriptStore.Entry> desired = new LinkedHashMap<>();
                    if (store.allowed("global"))
                        for (ScriptStore.Entry entry : store.all())
                            if (entry.enabled && entry.script.limitations.isEmpty()
                                    && entry.script.needsPreload()) desired.put(entry.id, entry);
                    List<Prepared> prepareList = new ArrayList<>();
                    Set<String> failed = new HashSet<>();
                    for (ScriptStore.Entry entry : desired.values()) {
                        // Stops preparing once the script configuration changes; the stale
                        // revision recorded at the end makes the next refresh start over.
                        if (disposed || configuredScripts != store.scriptConfigurationRevision()) break;
                        try {
                            ScriptExclusions exclusions = store.exclusions(entry.id);
                            JSONObject policyObject = new JSONObject()
                                    .put("excludeMatch", new JSONArray(exclusions.rules))
                                    .put("disabledSites",
                                            new JSONArray(store.disabledSites(entry.id)));
                            String policy = policyObject.toString();
                            String values = store.values(entry.id).toString();
                            // Compared by script id, because announce values change whenever a
                            // script is prepared again.
                            Prepared existing = existingById.get(entry.id);
                            // 内容、更新时间、排除策略和值都未变时沿用已有注册。
                            if (existing != null
                                    && existing.entry.sameContent(entry)
                                    && existing.entry.updatedAt == entry.updatedAt
                                    && policy.equals(existing.policy)
                                    && values.equals(existing.values)) continue;
                            Prepared item = new Prepared(entry);
                            ScriptNetwork.Cancellation cancellation = new ScriptNetwork.Cancellation();
                            // Published so refresh or dispose can abort this script's
                            // configuration fetch.
                            loading = cancellation;
                            if (disposed) { cancellation.abort(); break; }
                            JSONObject config = engine.configuration(entry, cancellation);
                            // A configuration reporting an error counts as a failed script: its id
                            // goes into failed and its old registration is removed below.
                            if (config.has("error")) throw new IllegalStateException(config.getString("error"));
                            attachPolicyAndRegex(entry, config, exclusions,
                                    policyObject.getJSONArray("disabledSites"));
                            item.policy = policy;
                            item.values = config.getJSONObject("values").toString();
                            // The main source is built with early embedding enabled; auto-world
                            // scripts also get a content-realm fallback built with
                            // fallbackAnnounce.
                            item.source = source(item, config, false, true);
                            if (entry.script.autoWorld())
                                item.fallbackSource = source(item, config, true, true);
                            if (disposed) break;
                            // Checked again after the slow fetch, so a result built against an
                            // outdated configuration is discarded.
                            if (configuredScripts != store.scriptConfigurationRevision()) break;
                            prepareList.add(item);
                        } catch (Exception e) {
                            failed.add(entry.id);
                            error = "早期脚本准备失败：" + e.getMessage();
                        }
                    }
                    // The registration phase runs under the lock again; a lost client resets
                    // revisions so the next refresh reconnects instead of recording success.
                    synchronized (registrationLock) {
                        if (disposed) return;
                        if (client == null || client.isClosed()) {
                            revision = -1L;
                            appliedConfigRevision = -1L;
                            return;
                        }
                        // Registrations for scripts no longer desired or that failed preparation
                        // are removed, along with their retired copies.
                        for (Prepared item : new ArrayList<>(prepared.values()))
                            if (!desired.containsKey(item.entry.id)
                                    || failed.contains(item.entry.id)) {
                                purgeRetiredByScriptId(item.entry.id);
                                remove(item);
                            }
                        // 新注册了页面环境脚本的目标，稍后需要重新注册收尾脚本。
                        Set<Target> toFlush = new LinkedHashSet<>();
                        // Each new Prepared replaces the older one for the same script; with
                        // unchanged content the old one is retired so documents still running the
                        // old registration can announce, otherwise retired copies are purged.
                        for (Prepared item : prepareList) {
                            if (disposed
                                    || configuredScripts != store.scriptConfigurationRevision())
                                break;
                            try {
                                for (Prepared existing : new ArrayList<>(prepared.values())) {
                                    if (!existing.entry.id.equals(item.entry.id)) continue;
                                    if (existing.entry.sameContent(item.entry)) {
                                        retiredPrepared.put(existing.announce, existing);
                                    } else purgeRetiredByScriptId(existing.entry.id);
                                    remove(existing);
                                }
                                prepared.put(item.announce, item);
                                // Registration is tried on every target; a target that gained a
                                // page-realm or auto script needs its flush script moved after it.
                                for (Target target : new ArrayList<>(targets.values()))
                                    if (register(target, item) && target.initialized
                                            && (item.realm.equals("page")
                                                    || item.entry.script.autoWorld()))
                                        toFlush.add(target);
                            } catch (Exception e) {
                                error = "早期脚本准备失败：" + CdpErrors.message(e);
                            }
                        }
                        // Second pass over every prepared script and target; register skips ones
                        // already present, so this fills targets attached during preparation or
                        // missed by an earlier failure.
                        for (Target target : new ArrayList<>(targets.values()))
                            for (Prepared item : prepared.values())
                                try {
                                    if (register(target, item) && target.initialized
                                            && (item.realm.equals("page")
                                                    || item.entry.script.autoWorld()))
                                        toFlush.add(target);
                                } catch (Exception e) {
                                    if (target.session.isEmpty())
                                        error = "框架脚本准备失败：" + CdpErrors.message(e);
                                    else
                                        target.failure = "框架脚本准备失败："
                                                + CdpErrors.message(e);
                                }
                        // Only targets that got new page-stage scripts have their flush script
                        // re-registered.
                        for (Target target : new ArrayList<>(toFlush)) {
                            try {
                                refreshPageFlush(target);
                            } catch (Exception e) {
                                if (!target.session.isEmpty()
                                        && CdpErrors.isAlreadyRemoved(e))
                                    evictTarget(target);
                                else if (target.session.isEmpty())
                                    error = "页面阶段初始化失败："
                                            + CdpErrors.message(e);
                                else
                                    target.failure = "页面阶段初始化失败："
                                            + CdpErrors.message(e);
                            }
                        }
                        // Success records the snapshot revisions and clears the failure streak.
                        if (error == null) {
                            revision = configured;
                            appliedConfigRevision = configuredScripts;
                            appliedValuesRevision = configuredValues;
                            valuesDirtySince = 0L;
                            disconnectStreak = 0;
                            failure = null;
                        } else {
                            revision = -1L;
                            failure = error;
                            disconnectStreak++;
                            long backoff = reconnectBackoffMs(false, false, disconnectStreak);
                            retryAfter = System.currentTimeMillis() + backoff;
                            if (backoff < 1_000) {
                                main.postDelayed(() -> {
                                    if (!closed && !disposed) refresh();
                                }, backoff);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Fatal path: the client is closed and registrations forgotten, so the next
                    // refresh sees no client and reconnects.
                    synchronized (registrationLock) {
                        failure = "早期脚本入口不可用：" + CdpErrors.message(e);
                        revision = -1L;
                        appliedConfigRevision = -1L;
                        NativeDevToolsBridge.removeRoot(inheritSecret);
                        ScriptDevTools f = client;
                        client = null;
                        if (f != null) f.close();
                        prepared.clear();
                        retiredPrepared.clear();
                        disconnectStreak++;
                        long currentMs = SystemClock.uptimeMillis();
                        // Within 15 s of runtime start or 8 s of this connection's creation the
                        // backoff is 250 ms, and before the navigation deadline it is 80 ms; both
                        // are short enough to post a retry.
                        boolean inStartupWindow = currentMs - ScriptEarlyRuntime.this.startedAt
                                < 15_000 || currentMs - createdAt < 8_000;
                        long backoff = reconnectBackoffMs(
                                currentMs <= startupDeadline, inStartupWindow, disconnectStreak);
                        retryAfter = System.currentTimeMillis() + backoff;
                        if (backoff < 1_000) {
                            main.postDelayed(() -> {
                                if (!closed && !disposed) refresh();
                            }, backoff);
                        }
                    }
                } finally {
                    // Runs on every exit, including the early returns above: tears down if demand
                    // disappeared, otherwise pushes the current scripts to the native root, and
                    // always clears busy.
                    synchronized (registrationLock) {
                        if (!disposed && !needed()) {
                            disconnectIdle();
                        } else if (!disposed && client != null && !client.isClosed()) {
                            syncNativeRoot();
                        }
                        if (disposed) {
                            NativeDevToolsBridge.removeRoot(inheritSecret);
                            ScriptDevTools f = client;
                            client = null;
                            if (f != null) f.close();
                        }
                        loading = null;
                        busy = false;
                        if (!disposed) main.post(() -> {
                            Object view = contents.get();
                            if (view != null && !disposed) engine.onEarlyConnected(view);
                        });
                    }
                }
            });
        }

        private void purgeRetiredByScriptId(String scriptId) {
            // Iterating a synchronized map's view needs the map's own lock, which removeIf does
            // internally.
            synchronized (retiredPrepared) {
                retiredPrepared.values().removeIf(p -> p.entry.id.equals(scriptId));
            }
        }

        /**
         * Uses the demand cached per script configuration revision.
         */
        private boolean needed() { return demand().scripts(); }

        private void disconnectIdle() {
            // The client is cleared and the generation raised before cleanup, so events arriving
            // during the wait are ignored.
            ScriptDevTools idle = client;
            client = null;
            connectionGeneration++;
            // 断开前尽量撤销已注册的脚本，最多等待 2 秒。
            try {
                // Each cleanup command gets 1.5 s and the whole release 2 s; a timeout or failure
                // still reaches the finally block.
                if (idle != null && !idle.isClosed())
                    ScriptEarlyRuntime.releaseTargets(targets.values(), wakeBinding,
                            (session, method, args) -> idle.commandAsync(session,
                                            method, new JSONObject(args), 1_500L, false))
                            .get(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException | TimeoutException ignored) { }
            finally {
                // The native root is removed and all state cleared whether or not cleanup
                // succeeded.
                NativeDevToolsBridge.removeRoot(inheritSecret);
                if (idle != null) idle.close();
                prepared.clear(); retiredPrepared.clear(); targets.clear();
                frames.clear(); fallbacks.clear(); onDemand.clear(); onDemandSent.clear();
                synchronized (pendingAnnouncements) { pendingAnnouncements.clear(); }
                synchronized (handles) { handles.clear(); }
                main.post(() -> {
                    Object view = contents.get();
                    if (view != null && !disposed) engine.pruneFrames(view);
                });
            }
        }

        /**
         * Builds a registration source by filling placeholders in the bootstrap template, with the
         * runtime template's config placeholder expanded into the key, token, config marker,
         * platform and realm options.
         */
        private String source(Prepared item, JSONObject config, boolean autoFallback, boolean allowForceEmbed) throws Exception {
            if (autoFallback) {
                // The fallback cannot satisfy document-start timing or a real unsafeWindow grant,
                // so its config gets an environmentError message instead.
                boolean effectRequested = item.entry.script.runAt.equals("document-start");
                boolean missingRawWindow = item.entry.script.values("grant").contains("unsafeWindow");
                if (effectRequested || missingRawWindow) {
                    // The config is copied through its string form so the page-world source built
                    // from the same object keeps no error.
                    config = new JSONObject(config.toString());
                    config.put("environmentError", effectRequested
                            ? "auto 已回退到隔离环境，但已错过 document-start；未执行脚本"
                            : "页面环境不可用；隔离环境不能提供真实 unsafeWindow");
                }
            }
            // Fallbacks always run in the content realm; early is true only for a non-fallback
            // build that allows forced embedding.
            String realm = autoFallback ? "content" : item.realm;
            String runtime = ScriptEarlyRuntime.this.runtime.replace("__CONFIG__",
                    JSONObject.quote(item.key) + "," + JSONObject.quote(item.token)
                            + ",[config]," + JSONObject.quote("0.4.105")
                    + "," + ScriptSource.asciiJson(platform.toString())
                            + ",{realm:" + JSONObject.quote(realm)
                            + ",private:true,early:" + (!autoFallback && allowForceEmbed) + ",waitForDom:true"
                            + ",deferInstall:true"
                            + ",wake:notifyNative}");
            // The script configuration is embedded as a quoted string literal, and the finished
            // source must be pure ASCII.
            return ScriptSource.requireAscii(ScriptEarlyRuntime.this.bootstrap
                    .replace("__PAGE_WORLD__", String.valueOf(realm.equals("page")))
                    .replace("__PAGE_PRIM_KEY__", JSONObject.quote(pagePrimKey))
                    .replace("__PAGE_STAGE_SECRET__", JSONObject.quote(pageStageSecret))
                    .replace("__ANNOUNCE__",
                            JSONObject.quote(autoFallback ? item.fallbackAnnounce : item.announce))
                    .replace("__WAKE_BINDING__", JSONObject.quote(wakeBinding))
                    .replace("__URL_PATTERN__", ScriptEarlyRuntime.this.urlPattern)
                    .replace("__RUNTIME__", runtime)
                    .replace("__SCRIPT_CONFIG__",
                            ScriptSource.asciiJson(JSONObject.quote(config.toString()))));
        }

        // 从 targets 中移除已失效的子会话，并清理它的帧状态。
        private void evictTarget(Target target) {
            // The root session is never evicted, and remove(key, value) leaves a newer Target
            // registered under the same session untouched.
            if (target != null && !target.session.isEmpty()) {
                targets.remove(target.session, target);
                frames.clearSession(target.session);
            }
        }

        private String pagePrimSource() {
            // The inherit secret is inserted raw while the other values are quoted as JSON string
            // literals.
            return pagePrimTemplate.replace("__INHERIT_SECRET__", inheritSecret)
                    .replace("__PAGE_PRIM_KEY__", JSONObject.quote(pagePrimKey))
                    .replace("__WAKE_BINDING__", JSONObject.quote(wakeBinding))
                    .replace("__PAGE_STAGE_SECRET__", JSONObject.quote(pageStageSecret));
        }

        private String pageFlushSource() {
            return pageFlushTemplate
                    .replace("__INHERIT_SECRET__", inheritSecret)
                    .replace("__PAGE_PRIM_KEY__", JSONObject.quote(pagePrimKey))
                    .replace("__PAGE_STAGE_SECRET__", JSONObject.quote(pageStageSecret));
        }

        // 锚点脚本通过 console.debug 上报文档的 performance.timeOrigin。
        private String anchorSource() {
            // The leading block comment carries the inherit secret; event accepts a debug call as
            // an anchor only with exactly two arguments, the first equal to anchor.
            return "/*cp:" + inheritSecret + "*/console.debug(" + JSONObject.quote(anchor)
                    + ",performance.timeOrigin)";
        }

        /** 把基元、锚点、可在子帧运行的脚本和收尾脚本同步到原生继承根。 */
        private void syncNativeRoot() {
            // Order matters: the page primitive first, then the anchor, then subframe-capable
            // scripts, and the flush script last.
            List<NativeDevToolsBridge.ScriptSpec> scripts = new ArrayList<>();
            scripts.add(new NativeDevToolsBridge.ScriptSpec(
                    "__page_prim__", pagePrimSource(), ""));
            scripts.add(new NativeDevToolsBridge.ScriptSpec(
                    "__anchor__", anchorSource(), "ChromeUserscripts-document"));
            for (Prepared item : prepared.values()) {
                if (!item.entry.script.runsInSubframes()) continue;
                // Content-realm scripts get a per-script isolated world name; page-realm ones use
                // "" for the main world.
                String worldName = item.realm.equals("content")
                        ? "ChromeUserscripts-" + item.entry.id : "";
                scripts.add(new NativeDevToolsBridge.ScriptSpec(
                        item.announce, item.source, worldName));
            }
            scripts.add(new NativeDevToolsBridge.ScriptSpec(
                    "__page_flush__", pageFlushSource(), ""));
            NativeDevToolsBridge.updateRoot(inheritSecret, scripts);
        }

        // 先撤销再重新注册收尾脚本，使它排在新注册的脚本之后。
        private void refreshPageFlush(Target target) throws Exception {
            ScriptDevTools current = client;
            // Skipped when the client is gone or the target was replaced meanwhile.
            if (current == null || targets.get(target.session) != target) return;
            if (target.pageFlushRegistration != null) {
                try {
                    current.command(target.session,
                            "Page.removeScriptToEvaluateOnNewDocument",
                            new JSONObject().put("identifier", target.pageFlushRegistration));
                } catch (Exception ignored) {
                }
                // Cleared even if removal failed, so a failing re-add below leaves null for the
                // next initialize to fill.
                target.pageFlushRegistration = null;
            }
            target.pageFlushRegistration = current.command(target.session,
                    "Page.addScriptToEvaluateOnNewDocument", new JSONObject()
                            .put("source", pageFlushSource())
                            .put("runImmediately", false))
                    .getString("identifier");
        }

        /**
         * Enables the Page and Runtime domains, the wake binding and auto-attach, drops stale
         * registrations, maps the frame tree, registers the page primitive, the anchor and each
         * applicable script, and registers the flush script last; initialized is set only after
         * all of this.
         */
        private void initialize(Target target) throws Exception {
            target.failure = null;
            ScriptDevTools current = client;
            // This local shadows the main Handler field for the rest of the method; it marks the
            // root session.
            boolean main = target.session.isEmpty();
            // 自动附加失败只记录在目标上，不中断初始化。
            CompletableFuture<JSONObject> enableAutoAttach = target.session.isEmpty()
                    ? current.commandAsync("", "Target.setAutoAttach",
                            new JSONObject(IframeAttachPolicy.ENABLE), 10_000L, false)
                    .handle((result, exception) -> {
                        if (exception != null) target.failure =
                                "跨进程 iframe 自动连接不可用：" + CdpErrors.message(exception);
                        return null;
                    })
                    : CompletableFuture.completedFuture(null);
            // Fire-and-forget: an inherited session is disabled first so the Page.enable below
            // starts fresh.
            if (target.nativelyInherited) {
                current.commandAsync(target.session, "Page.disable",
                        new JSONObject(), 5_000L, false);
            }
            CompletableFuture<JSONObject> pageEnabled = current.commandAsync(target.session,
                    "Page.enable", new JSONObject(), 10_000L, main);
            CompletableFuture<JSONObject> enabled = current.commandAsync(target.session,
                    "Runtime.enable", new JSONObject(), 10_000L, main);
            // The 11 s wait covers the 10 s command timeouts; a timeout or failure propagates to
            // the caller.
            CompletableFuture.allOf(enableAutoAttach, pageEnabled, enabled)
                    .get(11, TimeUnit.SECONDS);
            List<CompletableFuture<?>> pending = new ArrayList<>();
            if (target.nativelyInherited) {
                current.commandAsync(target.session, "Runtime.removeBinding",
                        new JSONObject().put("name", wakeBinding), 5_000L, false);
            }
            pending.add(current.commandAsync(target.session, "Runtime.addBinding",
                    new JSONObject().put("name", wakeBinding), 5_000L, false)
                    .handle((value, exception) -> null));
            // 撤销已不再准备的脚本注册。
            for (Map.Entry<String, String> registered : new ArrayList<>(
                    target.registrations.entrySet())) {
                // Inherited or earlier registrations whose announce is no longer prepared are
                // removed; the map entry is dropped whatever the command returns.
                if (prepared.containsKey(registered.getKey())) continue;
                String announce = registered.getKey();
                pending.add(current.commandAsync(target.session,
                        "Page.removeScriptToEvaluateOnNewDocument",
                        new JSONObject().put("identifier", registered.getValue()),
                        5_000L, false)
                        .handle((value, exception) -> {
                            target.registrations.remove(announce);
                            return null;
                        }));
            }
            CompletableFuture<JSONObject> tree = current.commandAsync(target.session,
                    "Page.getFrameTree", new JSONObject(), 10_000L, main);
            pending.add(tree);
            CompletableFuture<JSONObject> pagePrim = null;
            if (target.pagePrimRegistration == null) {
                pagePrim = current.commandAsync(target.session,
                        "Page.addScriptToEvaluateOnNewDocument", new JSONObject()
                                .put("source", pagePrimSource())
                                .put("runImmediately", true),
                        10_000L, main);
                pending.add(pagePrim);
            }
            CompletableFuture.allOf(pending.toArray(new CompletableFuture[0]))
                    .get(11, TimeUnit.SECONDS);
            if (pagePrim != null)
                target.pagePrimRegistration = pagePrim.get().getString("identifier");
            // Walks the frame tree so documents and frames are known before announcements arrive.
            tree(tree.get().getJSONObject("frameTree"), target.session, "");

            List<Prepared> announced = new ArrayList<>();
            List<CompletableFuture<JSONObject>> registrations = new ArrayList<>();
            List<CompletableFuture<?>> required = new ArrayList<>();
            CompletableFuture<JSONObject> anchorRegistration = null;
            if (target.anchorRegistration == null) {
                anchorRegistration = current.commandAsync(target.session,
                        "Page.addScriptToEvaluateOnNewDocument", new JSONObject()
                                .put("worldName", "ChromeUserscripts-document")
                                .put("source", anchorSource())
                                .put("runImmediately", true), 10_000L, main);
                required.add(anchorRegistration);
            }
            for (Prepared item : prepared.values()) {
                // Child sessions only receive scripts that run in subframes, and scripts already
                // registered are skipped.
                if (!main && !item.entry.script.runsInSubframes()) continue;
                if (target.registrations.containsKey(item.announce)) continue;
                JSONObject registration = new JSONObject()
                        .put("source", item.source).put("runImmediately", false);
                if (item.realm.equals("content"))
                    registration.put("worldName", "ChromeUserscripts-" + item.entry.id);
                announced.add(item);
                CompletableFuture<JSONObject> result = current.commandAsync(target.session,
                        "Page.addScriptToEvaluateOnNewDocument", registration, 10_000L, main);
                // announced and registrations share indexes, so entry i of one matches entry i of
                // the other.
                registrations.add(result); required.add(result);
            }
            if (!required.isEmpty()) {
                try {
                    CompletableFuture.allOf(required.toArray(new CompletableFuture[0]))
                            .get(11, TimeUnit.SECONDS);
                    if (anchorRegistration != null)
                        target.anchorRegistration =
                                anchorRegistration.get().getString("identifier");
                    for (int i = 0; i < announced.size(); i++)
                        target.registrations.put(announced.get(i).announce,
                                registrations.get(i).get().getString("identifier"));
                } catch (Exception registrationFailure) {
                    // 保留已经成功的注册，便于之后撤销。
                    if (anchorRegistration != null
                            && anchorRegistration.isDone()
                            && !anchorRegistration.isCompletedExceptionally()) {
                        String identifier = anchorRegistration
                                .getNow(new JSONObject()).optString("identifier");
                        if (!identifier.isEmpty())
                            target.anchorRegistration = identifier;
                    }
                    for (int i = 0; i < registrations.size(); i++) {
                        CompletableFuture<JSONObject> result = registrations.get(i);
                        if (result.isDone() && !result.isCompletedExceptionally()) {
                            String identifier = result.getNow(new JSONObject())
                                    .optString("identifier");
                            if (!identifier.isEmpty())
                                target.registrations.put(
                                        announced.get(i).announce, identifier);
                        }
                    }
                    // A target replaced during the wait is abandoned without further reporting.
                    if (targets.get(target.session) != target) return;
                    if (!target.session.isEmpty()
                            && CdpErrors.isAlreadyRemoved(registrationFailure)) {
                        evictTarget(target);
                        return;
                    }
                    // A root failure closes the whole client with the message, then the error is
                    // rethrown.
                    if (target.session.isEmpty()) current.close("早期脚本初始化失败："
                            + CdpErrors.message(registrationFailure));
                    throw registrationFailure;
                }
            }
            // Added after all script registrations, so it runs after them on new documents.
            if (target.pageFlushRegistration == null)
                target.pageFlushRegistration = current.command(target.session,
                        "Page.addScriptToEvaluateOnNewDocument", new JSONObject()
                                .put("source", pageFlushSource())
                                .put("runImmediately", false)).getString("identifier");
            if (main) syncNativeRoot();
            target.initialized = true;
        }

        /**
         * Returns true only when a new registration was created; it returns false for a child and
         * a non-subframe script, an existing registration, a missing client, a replaced target or
         * a child already gone.
         */
        private boolean register(Target target, Prepared prepared) throws Exception {
            if (!target.session.isEmpty() && !prepared.entry.script.runsInSubframes())
                return false;
            if (target.registrations.containsKey(prepared.announce)) return false;
            JSONObject registration = new JSONObject()
                    .put("source", prepared.source).put("runImmediately", false);
            if (prepared.realm.equals("content"))
                registration.put("worldName", "ChromeUserscripts-" + prepared.entry.id);
            ScriptDevTools current = client;
            if (current == null || targets.get(target.session) != target) return false;
            try {
                String identifier = current.command(target.session,
                        "Page.addScriptToEvaluateOnNewDocument", registration).getString("identifier");
                target.registrations.put(prepared.announce, identifier);
                return true;
            } catch (Exception e) {
                if (targets.get(target.session) != target) return false;
                if (!target.session.isEmpty() && CdpErrors.isAlreadyRemoved(e)) {
                    evictTarget(target);
                    return false;
                }
                if (target.session.isEmpty())
                    current.close("早期脚本注册失败：" + CdpErrors.message(e));
                throw e;
            }
        }

        /**
         * Removes the registration from every target, evicting children already gone; the prepared
         * entry is dropped whatever happens and only a root failure is rethrown.
         */
        private void remove(Prepared item) throws Exception {
            Exception failure = null;
            for (Target target : new ArrayList<>(targets.values())) {
                String identifier = target.registrations.get(item.announce);
                if (identifier == null) continue;
                try {
                    client.command(target.session,
                            "Page.removeScriptToEvaluateOnNewDocument",
                            new JSONObject().put("identifier", identifier));
                    target.registrations.remove(item.announce);
                } catch (Exception e) {
                    if (CdpErrors.isAlreadyRemoved(e)) {
                        target.registrations.remove(item.announce);
                        evictTarget(target);
                    }
                    else if (target.session.isEmpty()) failure = e;
                    else target.failure = "iframe 清理失败：" + CdpErrors.message(e);
                }
            }
            prepared.remove(item.announce);
            if (failure != null) throw failure;
        }

        /**
         * Depth-first walk; each child's fallback parent is the id of the frame that lists it.
         */
        private void tree(JSONObject node, String session, String parent) throws Exception {
            JSONObject frame = node.getJSONObject("frame");
            frame(frame, session, parent);
            JSONArray children = node.optJSONArray("childFrames");
            if (children != null)
                for (int i = 0; i < children.length(); i++)
                    tree(children.getJSONObject(i), session, frame.getString("id"));
        }

        private void frame(JSONObject frame, String session, String fallbackParent) {
            String parent = frame.optString("parentId", fallbackParent);
            // Only a frame on the root session without a parent is the top-level frame.
            boolean root = session.isEmpty() && parent.isEmpty();
            boolean restored = frames.navigate(session,
                    frame.optString("id"), parent, frame.optString("loaderId"),
                    frame.optString("url") + frame.optString("urlFragment"), root);
            // A frame update may settle an address or liveness that queued announcements were
            // waiting for.
            flushPendingAnnouncements();
            if (restored) {
                main.post(() -> {
                    Object view = contents.get();
                    if (view != null && !disposed) engine.onEarlyFrameRestored(view);
                });
                return;
            }
            // Only a new top-level document triggers onEarlyConnected; other frames stop here.
            if (!root) return;
            main.post(() -> {
                Object view = contents.get();
                if (view != null && !disposed) engine.onEarlyConnected(view);
            });
        }

        // 为已公告的脚本创建句柄；没有对象时改走隔离环境回退。
        private void completeAnnouncement(Prepared item, String objectId, String url,
                ScriptFrames.Context context, double timeOrigin, boolean fallback) {
            // Drops the announcement when the context is gone, the script may not run at the
            // address, the address differs in origin from the document, or a top-only script
            // announced from a subframe.
            if (!frames.live(context) || !store.runnable(item.entry, url)
                            || !UserScript.sameOrigin(url, context.document.url)
                            || (!item.entry.script.runsInSubframes()
                                    && context.document != context.document.top))
                return;
            // An empty object id means the page world gave no object, so a primary announcement
            // switches to the isolated fallback and a fallback one is dropped.
            if (objectId.isEmpty()) {
                if (!fallback) fallback(item, context, timeOrigin);
                return;
            }
            Handle handle = new Handle(this, item, objectId, url, context, timeOrigin, fallback);
            synchronized (handles) {
                // At most 256 handles, and only one per document and script id.
                if (handles.size() >= 256) return;
                for (Handle existing : handles)
                    if (existing.sameFrame(handle) && existing.entry.id.equals(handle.entry.id))
                        return;
                handles.add(handle);
            }
            main.post(() -> {
                Object view = contents.get();
                if (view != null && !disposed && handle.live())
                    handle.attached = engine.attachEarly(view, handle);
            });
        }

        /** 文档地址尚未确定（为空，或尚未加载的 about:blank）时返回 true。 */
        private static boolean awaitingUrl(ScriptFrames.Document document, String targetUrl) {
            // Example: document "about:blank" with an empty loader and a target address elsewhere
            // returns true; if the target is also "about:blank" it returns false.
            return document.url.isEmpty() || ("about:blank".equals(document.url)
                    && document.loader.isEmpty() && !"about:blank".equals(targetUrl));
        }

        private void flushPendingAnnouncements() {
            List<PendingAnnouncement> released = null;
            // Entries are collected under the lock and completed after it is released, since
            // completion takes the handles lock and posts work; untracked contexts are dropped and
            // those still waiting stay queued.
            synchronized (pendingAnnouncements) {
                if (pendingAnnouncements.isEmpty()) return;
                Iterator<PendingAnnouncement> iterator = pendingAnnouncements.iterator();
                while (iterator.hasNext()) {
                    PendingAnnouncement entry = iterator.next();
                    if (!frames.tracked(entry.context)) iterator.remove();
                    else if (frames.live(entry.context)
                            && !awaitingUrl(entry.context.document, entry.url)) {
                        iterator.remove();
                        if (released == null) released = new ArrayList<>();
                        released.add(entry);
                    }
                }
            }
            if (released != null)
                for (PendingAnnouncement entry : released)
                    completeAnnouncement(entry.item, entry.objectId, entry.url,
                            entry.context, entry.timeOrigin, entry.fallback);
        }

        /**
         * Drops queued announcements, handles and fallback records whose contexts are neither live
         * nor archived, keeps only the main document in onDemandSent, and asks the engine to prune
         * on the main looper.
         */
        private void prune() {
            synchronized (pendingAnnouncements) {
                pendingAnnouncements.removeIf(entry -> !frames.tracked(entry.context));
            }
            synchronized (handles) {
                handles.removeIf(handle -> !handle.live() && !handle.archived());
            }
            fallbacks.keySet().removeIf(context -> !frames.live(context) && !frames.archived(context));
            ScriptFrames.Document mainDocument = frames.mainDocument();
            onDemandSent.keySet().removeIf(document -> document != mainDocument);
            main.post(() -> {
                Object view = contents.get();
                if (view != null && !disposed) engine.pruneFrames(view);
            });
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        private void attachPolicyAndRegex(ScriptStore.Entry entry, JSONObject config,
                ScriptExclusions exclusions, JSONArray disabledSites) throws Exception {
            // Exclusion regex programs are merged after the script's own, so an exclusion entry
            // replaces a script entry with the same key.
            config.put("excludeMatch", new JSONArray(exclusions.rules)).put("disabledSites", disabledSites);
            Map programs = entry.script.regexPrograms();
            programs.putAll(exclusions.regexPrograms());
            config.put("regexPrograms", new JSONObject(programs));
        }

        // 在主文档的隔离环境中立即注入脚本，每个文档每个脚本只发送一次。
        boolean injectContentNow(ScriptStore.Entry entry, JSONObject configuration,
                double expectedTimeOrigin) {
            // Returns false without a live client and main document, or when the expected time
            // origin does not fit the top document.
            ScriptDevTools current = client;
            ScriptFrames.Document document = frames.mainDocument();
            if (disposed || current == null || current.isClosed() || document == null) return false;
            if (!frames.assignTopTimeOrigin(expectedTimeOrigin)) return false;
            // Marking the script as sent before any work makes a second call for the same document
            // return true without sending again.
            if (!onDemandSent.computeIfAbsent(document, key -> ConcurrentHashMap.newKeySet()).add(entry.id))
                return true;
            try {
                ScriptExclusions exclusions = store.exclusions(entry.id);
                JSONObject config = new JSONObject(configuration.toString());
                attachPolicyAndRegex(entry, config, exclusions,
                        new JSONArray(store.disabledSites(entry.id)));
                Prepared item = new Prepared(entry, "content");
                item.source = source(item, config, false, false);
                onDemand.put(item.announce, item);
                // The protocol calls run on the transport pool, so the caller only learns that
                // injection was scheduled.
                transport.execute(() -> {
                    try {
                        if (!disposed && current == client && frames.mainDocument() == document) {
                            int contextId = current.command("", "Page.createIsolatedWorld",
                                    new JSONObject().put("frameId", document.id)
                                            .put("worldName", "ChromeUserscripts-" + item.entry.id))
                                    .getInt("executionContextId");
                            ScriptFrames.Context context = frames.context("", contextId);
                            if (!disposed && current == client && context != null
                                    && context.document == document) {
                                // The time-origin guard, such as
                                // if(performance.timeOrigin===1712.5){...}, makes a document that
                                // has navigated meanwhile skip the script.
                                String expression = "if(performance.timeOrigin===" + expectedTimeOrigin
                                        + "){" + item.source + "}";
                                JSONObject parameters = new JSONObject().put("expression", expression);
                                // A unique context id is preferred when the context reported one;
                                // otherwise the numeric id is used.
                                if (!context.uniqueId.isEmpty())
                                    parameters.put("uniqueContextId", context.uniqueId);
                                else parameters.put("contextId", contextId);
                                current.command("", "Runtime.evaluate", parameters);
                                return;
                            }
                            // Any outcome short of evaluation undoes the sent mark and on-demand
                            // entry, so a later call can try again.
                            onDemand.remove(item.announce);
                            Set<String> sent = onDemandSent.get(document);
                            if (sent != null) sent.remove(entry.id);
                        }
                    } catch (Exception e) {
                        onDemand.remove(item.announce);
                        Set<String> sent = onDemandSent.get(document);
                        if (sent != null) sent.remove(entry.id);
                    }
                });
                return true;
            } catch (Exception e) {
                // Failure while building the source also clears the mark, so the call can be
                // repeated.
                Set<String> sent = onDemandSent.get(document);
                if (sent != null) sent.remove(entry.id);
                return false;
            }
        }

        private void discoverChildren(Target target, ScriptDevTools tools) {
            // Replaces any earlier future, so refresh can retry a failed discovery by calling this
            // again.
            target.childDiscovery = tools.commandAsync(target.session, "Target.setAutoAttach",
                    new JSONObject(IframeAttachPolicy.ENABLE), 10_000L, false);
            target.childDiscovery.whenComplete((result, error) -> main.post(() -> {
                // Only a failure still relevant to the current client and target is handled, on
                // the main looper.
                if (disposed || client != tools || targets.get(target.session) != target || error == null)
                    return;
                if (!target.session.isEmpty() && CdpErrors.isAlreadyRemoved(error)) {
                    evictTarget(target);
                    return;
                }
                String message = target.failure = "跨进程 iframe 自动连接不可用："
                        + CdpErrors.message(error);
                // A root failure also fails the connection, applies backoff and resets revision so
                // a later refresh redoes discovery.
                if (target.session.isEmpty()) {
                    failure = message;
                    retryAfter = System.currentTimeMillis()
                            + reconnectBackoffMs(false, false, ++disconnectStreak);
                    revision = -1L;
                }
            }));
        }

        private void attached(JSONObject parameters, String parentSession) throws Exception {
            String session = parameters.getString("sessionId");
            ScriptDevTools current = client;
            if (current == null) return;
            Target target = new Target(session, parentSession);
            target.waitingForDebugger = parameters.optBoolean("waitingForDebugger");
            // Paused sessions are resumed whatever their type; a failed resume closes the client
            // only for a session registered as the current target.
            if (target.waitingForDebugger) {
                current.commandAsync(session, "Runtime.runIfWaitingForDebugger", new JSONObject(),
                        1_500L, false).whenComplete((result, error) -> {
                            if (error == null) {
                                target.waitingForDebugger = false;
                                return;
                            }
                            if (!CdpErrors.isAlreadyRemoved(error) && targets.get(session) == target)
                                current.close("iframe 恢复失败：" + CdpErrors.message(error));
                        });
            }
            JSONObject info = parameters.getJSONObject("targetInfo");
            // Only iframe sessions become targets, and only while preloading is needed.
            if (!needed() || !"iframe".equals(info.optString("type"))) return;
            applyInherited(target, NativeDevToolsBridge.takeInherited(session));
            targets.put(session, target);
            discoverChildren(target, current);
            // Initialization waits for registrationLock on the preparation pool, and is skipped if
            // the connection or target changed in the meantime.
            preparation.execute(() -> {
                try {
                    synchronized (registrationLock) {
                        if (disposed || client != current || targets.get(session) != target || !needed())
                            return;
                        if (!target.initialized) initialize(target);
                    }
                } catch (Exception e) {
                    if (client == current && targets.get(session) == target) {
                        if (CdpErrors.isAlreadyRemoved(e)) {
                            evictTarget(target);
                        } else {
                            target.failure = "iframe 预注册失败：" + CdpErrors.message(e);
                            revision = -1L;
                        }
                    }
                }
            });
        }

        // 移除断开的会话及其全部后代会话。
        private void detached(String session) {
            // Grows the removed set to a fixed point: if A is detached, B has parent A and C has
            // parent B, the loop repeats until both B and C are added, whatever order the map
            // yields.
            Set<String> removed = new HashSet<>();
            removed.add(session);
            boolean grew;
            do {
                grew = false;
                for (Target target : targets.values())
                    if (removed.contains(target.parent) && removed.add(target.session)) grew = true;
            } while (grew);
            for (String id : removed) {
                targets.remove(id);
                frames.clearSession(id);
            }
            ScriptDevTools current = client;
            if (current != null) current.sessionsDetached(removed);
            prune();
        }

        // 页面环境不可用时，在单独的隔离环境中运行 auto 脚本的回退版本。
        private void fallback(Prepared item, ScriptFrames.Context context, double timeOrigin) {
            // Runs at most once per context and announce, and only for auto-world scripts in a
            // live context.
            if (!item.entry.script.autoWorld() || !frames.live(context)
                    || !fallbacks.computeIfAbsent(context, key -> ConcurrentHashMap.newKeySet())
                            .add(item.announce))
                return;
            ScriptDevTools current = client;
            transport.execute(() -> {
                try {
                    // Work is dropped if the client changed or the context died before the
                    // transport thread ran.
                    if (current == client && frames.live(context)) {
                        int contextId = current.command(context.session, "Page.createIsolatedWorld",
                                new JSONObject().put("frameId", context.document.id)
                                        .put("worldName", "ChromeUserscripts-auto-" + item.entry.id))
                                .getInt("executionContextId");
                        ScriptFrames.Context isolated = frames.context(context.session, contextId);
                        if (frames.live(context) && isolated != null
                                && isolated.document == context.document) {
                            // The same time-origin guard as injectContentNow keeps a replaced
                            // document from running the fallback.
                            String expression = "if(performance.timeOrigin===" + timeOrigin + "){"
                                    + item.fallbackSource + "}";
                            JSONObject parameters = new JSONObject().put("expression", expression);
                            if (!isolated.uniqueId.isEmpty())
                                parameters.put("uniqueContextId", isolated.uniqueId);
                            else parameters.put("contextId", contextId);
                            current.command(context.session, "Runtime.evaluate", parameters);
                        }
                    }
                } catch (Exception e) {
                    // Only a failure in a live root context is reported on the connection.
                    if (context.session.isEmpty() && frames.live(context) && !CdpErrors.isAlreadyRemoved(e))
                        failure = "auto 隔离环境建立失败，请刷新页面";
                }
            });
        }

        /**
         * Dispatches protocol messages by method; any exception from a malformed message is
         * swallowed and the message dropped.
         */
        void event(JSONObject message) {
            if (disposed) return;
            try {
                String method = message.optString("method");
                String session = message.optString("sessionId");
                JSONObject parameters = message.optJSONObject("params");
                if (parameters == null) return;
                if (method.equals("Target.attachedToTarget")) {
                    attached(parameters, session);
                    return;
                }
                if (method.equals("Target.detachedFromTarget")) {
                    detached(parameters.getString("sessionId"));
                    return;
                }
                // Inspector.detached on a child session is handled like a detach of that session.
                if (method.equals("Inspector.detached") && !session.isEmpty()) {
                    detached(session);
                    return;
                }
                if (method.equals("Page.frameAttached")) {
                    frames.attached(session, parameters.getString("frameId"),
                            parameters.getString("parentFrameId"));
                    flushPendingAnnouncements();
                    return;
                }
                if (method.equals("Page.frameNavigated")) {
                    frame(parameters.getJSONObject("frame"), session, "");
                    prune();
                    return;
                }
                if (method.equals("Page.navigatedWithinDocument")) {
                    frames.withinDocument(parameters.getString("frameId"), parameters.getString("url"));
                    return;
                }
                if (method.equals("Page.frameDetached")) {
                    // The last argument is true unless the detach reason is "swap".
                    frames.detached(session, parameters.getString("frameId"),
                            !"swap".equals(parameters.optString("reason")));
                    flushPendingAnnouncements();
                    prune();
                    return;
                }
                if (method.equals("Runtime.executionContextCreated")) {
                    JSONObject context = parameters.getJSONObject("context");
                    JSONObject auxData = context.optJSONObject("auxData");
                    // Contexts without auxData carry no frame id and are not tracked.
                    if (auxData != null)
                        frames.created(session, context.getInt("id"), auxData.optString("frameId"),
                                context.optString("uniqueId"));
                    return;
                }
                if (method.equals("Runtime.executionContextsCleared")) {
                    frames.clearSession(session);
                    prune();
                    return;
                }
                if (method.equals("Runtime.executionContextDestroyed")) {
                    frames.destroyed(session, parameters.optInt("executionContextId", -1),
                            parameters.optString("executionContextUniqueId"));
                    prune();
                    return;
                }
                if (method.equals("Runtime.exceptionThrown")) {
                    // Read once, so a concurrent change of the listener cannot null it between
                    // check and call.
                    Consumer<String> listener = diagnosticListener;
                    if (listener != null) {
                        JSONObject details = parameters.optJSONObject("exceptionDetails");
                        if (details != null) listener.accept(formatJsException(session, details));
                    }
                    return;
                }
                int contextId = parameters.optInt("executionContextId", -1);
                if (method.equals("Runtime.bindingCalled")) {
                    ScriptFrames.Context context = frames.context(session, contextId);
                    // Only calls of this connection's wake binding from a live context count;
                    // payloads over 64 characters cannot be an announce value (36) and are
                    // ignored.
                    if (!frames.live(context) || !wakeBinding.equals(parameters.optString("name"))) return;
                    String payload = parameters.optString("payload");
                    if (payload.length() > 64) return;
                    // 同一句柄的多次唤醒合并为一次。
                    synchronized (handles) {
                        for (Handle handle : handles) {
                            if (handle.context == context && handle.announce.equals(payload)
                                    && handle.live() && !handle.wakeQueued) {
                                // A queued wake absorbs further calls until the 4 ms delayed task
                                // clears the flag.
                                handle.wakeQueued = true;
                                main.postDelayed(() -> {
                                    synchronized (handles) {
                                        handle.wakeQueued = false;
                                    }
                                    Object view = contents.get();
                                    if (view != null && !disposed && handle.live())
                                        engine.wakeEarly(view, handle);
                                }, 4L);
                            }
                        }
                    }
                } else if (method.equals("Runtime.consoleAPICalled")
                        && parameters.optString("type").equals("debug")) {
                    // Debug console calls carry both anchors and announcements; contexts the frame
                    // tracker does not know are ignored.
                    ScriptFrames.Context context = frames.observedContext(session, contextId);
                    if (!frames.tracked(context)) return;
                    JSONArray args = parameters.getJSONArray("args");
                    String first = args.length() == 0 ? "" : args.getJSONObject(0).optString("value");
                    // An anchor call is two arguments: the anchor value and the document's
                    // performance.timeOrigin, which is stored on the document before pending
                    // handles are attached.
                    if (args.length() == 2 && anchor.equals(first)) {
                        double timeOrigin = args.getJSONObject(1).getDouble("value");
                        if (Double.isFinite(timeOrigin)) {
                            context.document.timeOrigin = timeOrigin;
                            if (frames.live(context)) {
                                main.post(() -> {
                                    Object view = contents.get();
                                    if (view != null && !disposed) ScriptEarlyRuntime.this.attach(view);
                                });
                            }
                        }
                    } else if (args.length() == 4) {
                        AnnouncementMatch match = findAnnouncement(first);
                        if (match == null) return;
                        Prepared item = match.item;
                        boolean fallback = match.fallback;
                        String objectId = args.getJSONObject(2).optString("objectId");
                        String url = args.getJSONObject(1).optString("value");
                        if (!store.runnable(item.entry, url) || !item.entry.script.runsInSubframes()
                                && context.document != context.document.top)
                            return;
                        double timeOrigin = args.getJSONObject(3).getDouble("value");
                        // A missing object id is accepted only when the argument's subtype is
                        // "null", which leads to the fallback path.
                        if (!Double.isFinite(timeOrigin) || objectId.isEmpty()
                                && !args.getJSONObject(2).optString("subtype").equals("null"))
                            return;
                        // Announcements from frames not yet live or still awaiting their address
                        // are queued, up to 256.
                        if (frames.live(context) && !awaitingUrl(context.document, url)) {
                            completeAnnouncement(item, objectId, url, context, timeOrigin, fallback);
                            return;
                        }
                        synchronized (pendingAnnouncements) {
                            if (pendingAnnouncements.size() < 256)
                                pendingAnnouncements.add(new PendingAnnouncement(item, objectId, url,
                                        context, timeOrigin, fallback));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Primary announces are looked up in current, on-demand and retired registrations in that
         * order, then fallback announces are searched in current and retired ones; the retired get
         * also refreshes its access order.
         */
        private AnnouncementMatch findAnnouncement(String announce) {
            Prepared item = prepared.get(announce);
            if (item == null) item = onDemand.get(announce);
            if (item == null) item = retiredPrepared.get(announce);
            if (item != null) return new AnnouncementMatch(item, false);
            for (Prepared candidate : prepared.values())
                if (candidate.fallbackAnnounce.equals(announce)) return new AnnouncementMatch(candidate, true);
            synchronized (retiredPrepared) {
                for (Prepared candidate : retiredPrepared.values())
                    if (candidate.fallbackAnnounce.equals(announce)) return new AnnouncementMatch(candidate, true);
                return null;
            }
        }

        void dispose() {
            // Marks disposal and raises the generation first so callbacks stop, then closes the
            // client directly without the per-target cleanup commands disconnectIdle sends.
            disposed = true;
            connectionGeneration++;
            NativeDevToolsBridge.removeRoot(inheritSecret);
            ScriptNetwork.Cancellation current = loading;
            if (current != null) current.abort();
            ScriptDevTools closing = client;
            client = null;
            if (closing != null) closing.close();
            synchronized (pendingAnnouncements) { pendingAnnouncements.clear(); }
            synchronized (handles) { handles.clear(); }
            prepared.clear();
            retiredPrepared.clear();
            frames.clear();
            targets.clear();
            fallbacks.clear();
            onDemand.clear();
            onDemandSent.clear();
        }
    }

    /**
     * An announcement held until its frame is live and its address settled.
     */
    private record PendingAnnouncement(Prepared item, String objectId, String url,
            ScriptFrames.Context context, double timeOrigin, boolean fallback) { }

    private record AnnouncementMatch(Prepared item, boolean fallback) { }

    /**
     * Demand cached against the script configuration revision it was computed for.
     */
    private record Demand(long scriptRevision, boolean scripts) { }

    private final ScriptStore store;
    private final ScriptEngine engine;
    private final String bootstrap, runtime, urlPattern, pagePrimTemplate, pageFlushTemplate;
    private final JSONObject platform;
    /**
     * Re-posts itself every second from tick until close.
     */
    private final Runnable ticker = this::tick;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads run preparation and initialization; three run on-demand injections and
     * fallbacks.
     */
    private final ExecutorService preparation =
            Executors.newFixedThreadPool(2, ReloadWorkers.named("Script-preparation"));
    private final ExecutorService transport = Executors.newFixedThreadPool(3,
            ReloadWorkers.named("Script-transport"));
    private final List<Connection> connections = new ArrayList<>();
    /**
     * Uptime at construction, used for the 15 s cold-start window of the fatal-error backoff.
     */
    private final long startedAt = SystemClock.uptimeMillis();
    private Demand cachedDemand;
    private boolean closed;

    volatile Consumer<String> diagnosticListener;

    /**
     * Loads the four script templates, failing construction if any is missing, and starts the tick
     * after 1 s.
     */
    ScriptEarlyRuntime(ScriptStore store, ScriptEngine engine, String runtime,
            JSONObject platform) throws Exception {
        this.store = store;
        this.engine = engine;
        this.runtime = runtime;
        this.platform = platform;
        bootstrap = loadResource("early-bootstrap.js");
        urlPattern = loadResource("url-pattern.js");
        pagePrimTemplate = loadResource("page-prim.js");
        pageFlushTemplate = loadResource("page-flush.js");
        main.postDelayed(ticker, 1_000L);
    }

    // 是否有启用的、需要预加载的脚本；按脚本配置版本缓存。
    private synchronized Demand demand() {
        long scriptRevision = store.scriptConfigurationRevision();
        Demand current = cachedDemand;
        if (current != null && current.scriptRevision == scriptRevision) return current;
        boolean scripts = store.allowed("global") && store.all().stream().anyMatch(entry ->
                entry.enabled && entry.script.limitations.isEmpty()
                        && entry.script.needsPreload());
        cachedDemand = new Demand(scriptRevision, scripts);
        return cachedDemand;
    }

    /**
     * Linear search comparing each weakly held contents by identity; cleared references never
     * match.
     */
    private Connection connection(Object contents) {
        for (Connection connection : connections)
            if (connection.contents.get() == contents) return connection;
        return null;
    }

    private static String loadResource(String name) throws Exception {
        return ScriptEngine.runtimeResource(name);
    }

    /**
     * Creates a connection on first sight of a non-destroyed, non-incognito contents and refreshes
     * it; every Throwable is swallowed.
     */
    void observe(Object contents) {
        if (closed || contents == null) return;
        try {
            if (ChromeHost.destroyed(contents) || ChromeHost.incognito(contents)) return;
            Connection connection = connection(contents);
            if (connection == null) {
                Object tab = ScriptBrowser.findTab(contents);
                connection = new Connection(contents, ChromeHost.tabId(tab));
                connections.add(connection);
            }
            connection.refresh();
        } catch (Throwable ignored) {
        }
    }

    void prepareNavigation(Object contents, int tabId, long startupDeadline) {
        if (closed || ChromeHost.destroyed(contents) || ChromeHost.incognito(contents)) return;
        Connection connection = connection(contents);
        if (connection == null) {
            connection = new Connection(contents, tabId);
            connections.add(connection);
        }
        // The deadline is kept from the first navigation only, and retryAfter is cleared so the
        // refresh below is not held back by backoff.
        if (connection.startupDeadline == 0L) {
            connection.startupDeadline = startupDeadline;
            connection.retryAfter = 0L;
        }
        connection.refresh();
    }

    private void tick() {
        if (closed) return;
        // Iterates a copy because dead connections are removed inside the loop; one connection's
        // exception does not stop the others.
        for (Connection connection : new ArrayList<>(connections)) {
            Object contents = connection.contents.get();
            try {
                if (contents == null || ChromeHost.destroyed(contents)) {
                    connection.dispose();
                    connections.remove(connection);
                } else {
                    connection.refresh();
                    attach(contents);
                }
            } catch (Throwable ignored) {
            }
        }
        main.postDelayed(ticker, 1_000L);
    }

    /**
     * Retries engine attachment for handles of the current client that were not yet attached.
     */
    void attach(Object contents) {
        if (closed) return;
        Connection connection = connection(contents);
        if (connection == null) return;
        synchronized (connection.handles) {
            for (Handle handle : connection.handles)
                if (!handle.attached && handle.client == connection.client)
                    handle.attached = engine.attachEarly(contents, handle);
        }
    }

    boolean ready(Object contents) {
        Connection connection = connection(contents);
        // Ready needs an idle, error-free, open connection whose applied script revision matches
        // the store and whose targets are all ready.
        return !closed && connection != null && !connection.busy && connection.failure == null
                && connection.client != null && !connection.client.isClosed()
                && connection.appliedConfigRevision == store.scriptConfigurationRevision()
                && connection.targets.values().stream().allMatch(Target::ready);
    }

    boolean busy(Object contents) {
        Connection connection = connection(contents);
        return !closed && connection != null && connection.busy;
    }

    void retrySoon(Object contents) {
        if (closed || contents == null) return;
        Connection connection = connection(contents);
        if (connection == null) {
            observe(contents);
            return;
        }
        // Does nothing while busy or while a live client exists; only a dead or missing client
        // triggers a refresh.
        if (connection.busy || connection.client != null && !connection.client.isClosed()) return;
        connection.refresh();
    }

    boolean injectContentNow(Object content, ScriptStore.Entry entry,
            JSONObject configuration, double expectedTimeOrigin) {
        if (closed) return false;
        Connection connection = connection(content);
        return connection != null
                && connection.injectContentNow(entry, configuration, expectedTimeOrigin);
    }

    void forget(Object contents) {
        Connection connection = connection(contents);
        if (connection != null) { connection.dispose(); connections.remove(connection); }
    }

    void close() {
        // Removes the ticker and every queued main-looper task, disposes all connections and
        // interrupts both pools.
        closed = true;
        main.removeCallbacksAndMessages(null);
        for (Connection connection : new ArrayList<>(connections)) connection.dispose();
        connections.clear();
        preparation.shutdownNow();
        transport.shutdownNow();
    }

    void awaitClosed() throws InterruptedException {
        // Loops until both pools terminate, so it must follow close, whose shutdownNow lets them
        // end.
        while (!preparation.awaitTermination(1, TimeUnit.SECONDS)) { }
        while (!transport.awaitTermination(1, TimeUnit.SECONDS)) { }
    }

    String status(Object contents) {
        Connection connection = connection(contents);
        // Reports, in order: no connection, a recorded failure, preparation in progress, or
        // scripts registered.
        if (connection == null) return "早期脚本入口尚未连接，请刷新页面";
        if (connection.failure != null) return connection.failure;
        return connection.busy ? "早期脚本和依赖正在准备，完成后请刷新页面" : "早期脚本已预注册，请刷新页面";
    }

    /** 一行诊断信息：桥接状态、目标数、句柄数和连接错误。 */
    String diagnosticSummary(Object contents) {
        Connection connection = connection(contents);
        String bridge = (NativeDevToolsBridge.isActive() ? "原生已激活" : "降级/未激活")
                + "(" + NativeDevToolsBridge.status() + ")";
        if (connection == null) return "桥接=" + bridge + "；连接=未建立";
        int handles;
        synchronized (connection.handles) { handles = connection.handles.size(); }
        return "桥接=" + bridge + "；目标=" + connection.targets.size()
                + "；句柄=" + handles
                + (connection.failure == null ? "" : "；错误=" + connection.failure);
    }

    /** 把 CDP 异常详情压缩为一行：描述首行（最多 160 字符）加文件名和行号；
     *  来自子会话时带 [iframe] 前缀。 */
    static String formatJsException(String source, JSONObject exception) {
        // Example: description "TypeError: x\n at f" becomes "TypeError: x"; url "a/b/app.js" with
        // lineNumber 9 adds " @app.js:10", since the line number is zero-based.
        String text = exception.optString("text", "Uncaught");
        JSONObject detail = exception.optJSONObject("exception");
        String message = detail == null ? "" : detail.optString("description");
        if (!message.isEmpty()) {
            int newline = message.indexOf('\n');
            if (newline > 0) message = message.substring(0, newline);
            // Only a non-empty description replaces the text, cut to 160 characters plus an
            // ellipsis.
            text = message.length() > 160 ? message.substring(0, 160) + "…" : message;
        }
        String url = exception.optString("url");
        if (!url.isEmpty()) {
            int slash = url.lastIndexOf('/');
            // Keeps the part after the last slash unless the address ends with one, then caps it
            // at 40 characters.
            if (slash >= 0 && slash + 1 < url.length()) url = url.substring(slash + 1);
            if (url.length() > 40) url = url.substring(0, 40);
            text += " @" + url + ":" + (exception.optInt("lineNumber") + 1);
        }
        return (source == null || source.isEmpty() ? "" : "[iframe] ") + text;
    }

    void evaluate(Handle handle, String operation, JSONArray arguments, boolean serialize,
            Consumer<Object> result) {
        // Every path delivers exactly one result; apart from this closed check it is posted on the
        // main looper.
        if (closed) { result.accept(null); return; }
        ScriptDevTools current = handle.client;
        if (current == null || !handle.live()) {
            handle.failure = "早期脚本连接已断开，请刷新页面";
            main.post(() -> result.accept(null));
            return;
        }
        try {
            // The handle's object is passed first as runtime, then each argument by value as a0,
            // a1 and so on.
            JSONArray callArguments = new JSONArray()
                    .put(new JSONObject().put("objectId", handle.objectId));
            List<String> names = new ArrayList<>();
            for (int i = 0; i < arguments.length(); i++) {
                callArguments.put(new JSONObject().put("value", arguments.get(i)));
                names.add("a" + i);
            }
            String call = String.join(",", names);
            String orderedCall = "snapshot".equals(operation)
                    ? "runtime.snapshot(" + call + ")"
                    : "runtime." + operation + "(" + call + ")";
            if (serialize) orderedCall = "runtime.stringify(" + orderedCall + ")";
            // For two arguments and operation "get" the function is function(runtime,a0,a1){return
            // runtime.get(a0,a1);}; "command" first checks runtime.snapshot(token) is not null and
            // returns null otherwise.
            String body = "command".equals(operation)
                    ? "return runtime.snapshot(" + JSONObject.quote(handle.token)
                            + ") !== null ? (" + orderedCall + ") : null;"
                    : "return " + orderedCall + ";";
            JSONObject parameters = new JSONObject()
                    .put("functionDeclaration", "function(runtime" + (call.isEmpty()
                            ? "" : "," + call) + "){" + body + "}")
                    .put("arguments", callArguments).put("returnByValue", true)
                    .put("silent", true);
            // A unique context id is preferred; otherwise the call targets the handle's object.
            if (!handle.context.uniqueId.isEmpty())
                parameters.put("uniqueContextId", handle.context.uniqueId);
            else parameters.put("objectId", handle.objectId);
            current.commandAsync(handle.context.session, "Runtime.callFunctionOn",
                    parameters, 5_000L, false).whenComplete((response, failure) -> {
                        Object value = null;
                        // Transport errors mark the handle broken only if the client closed or the
                        // context died; an exception in the page marks a communication error.
                        if (failure != null || response == null) {
                            if (current.isClosed() || !handle.live())
                                handle.failure = "早期脚本连接已断开，请刷新页面";
                        } else if (response.has("exceptionDetails")) {
                            handle.failure = "脚本通信出错，请刷新页面";
                        } else {
                            JSONObject remote = response.optJSONObject("result");
                            value = remote == null ? null : remote.opt("value");
                            handle.failure = null;
                        }
                        // JSON null from the page is delivered as a plain Java null.
                        Object resolved = value == JSONObject.NULL ? null : value;
                        main.post(() -> result.accept(resolved));
                    });
        } catch (Exception e) {
            handle.failure = "早期脚本连接已断开，请刷新页面";
            main.post(() -> result.accept(null));
        }
    }

    /** 重连退避：启动期限内最短，冷启动窗口内次之，之后随连续失败次数递增。 */
    static long reconnectBackoffMs(boolean inStartupWindow, boolean inColdWindow, int streak) {
        // Examples: before the startup deadline 80 ms, in the cold window 250 ms, otherwise streak
        // 0 or 1 gives 300 ms, 2 gives 1,500 ms and 3 or more 5,000 ms.
        if (inStartupWindow) return 80;
        if (inColdWindow) return 250;
        if (streak <= 1) return 300;
        return streak == 2 ? 1_500 : 5_000;
    }

    /** 只有值变化、且距首次变脏不足 {@link #VALUES_REFRESH_DEBOUNCE_MS} 时推迟重新注册。 */
    static boolean shouldDeferValuesRefresh(boolean scriptsChanged,
            boolean liveDebounceApplies, long elapsedSinceDirty) {
        // A negative elapsed time, as when the wall clock moves back, never defers.
        return !scriptsChanged && liveDebounceApplies
                && elapsedSinceDirty >= 0 && elapsedSinceDirty < VALUES_REFRESH_DEBOUNCE_MS;
    }
}
