/*
 * Installs ad-block scriptlet programs into new documents through the DevTools protocol and
 * watches whether they ran. refreshForHost fetches the engine's MAIN and ISOLATED programs, wraps
 * each in the bootstrap with the current config, and registers them with
 * Page.addScriptToEvaluateOnNewDocument, reusing earlier registrations when nothing changed.
 * Refreshes run one at a time, and later hosts are queued. event tracks execution contexts from
 * Runtime events, and tick refreshes when the engine or config object changes, then polls each
 * tracked context for the bootstrap's result object. The volatile counters and status report
 * progress, while other state is changed from continuations scheduled on loop.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdBlockScriptlets {
    private final ScriptDevTools cdp;
    private final Supplier<AdBlockEngine> engine;
    private final Supplier<JSONObject> config;
    private final Executor loop;
    private final String testRoot;
    private final String session;
    private final Runnable onRefreshed;
    private final String bootstrap;
    /**
     * Protocol identifiers of the registered scripts. removeAll drops an entry only once its
     * removal succeeds or the script is reported already gone.
     */
    private final List<String> registrations = new ArrayList<>();
    /**
     * Keyed "adblock:MAIN" and "adblock:ISOLATED", holding each registered program's wrapped
     * source and world name.
     */
    private final Map<String, NativeDevToolsBridge.ScriptSpec> activeSpecs = new LinkedHashMap<>();
    /**
     * Maps each context's unique id to its numeric id, so destroy events carrying either id can be
     * matched.
     */
    private final Map<String, Integer> contexts = new LinkedHashMap<>();
    /**
     * attempts caps polls at five per context, inspected holds contexts that reported done, and
     * inspecting holds contexts with a poll in flight, so tick never sends two polls to one
     * context at once.
     */
    private final Map<String, Integer> attempts = new HashMap<>();
    private final Set<String> inspected = new HashSet<>();
    private final Set<String> inspecting = new HashSet<>();
    private boolean stopped;
    private boolean detached;
    private boolean busy;
    /**
     * The engine and config objects of the last started refresh, compared by identity to detect
     * changes.
     */
    private AdBlockEngine previousEngine;
    private JSONObject previousConfig;
    private String activeHost = "";
    private String queuedHost;
    /**
     * The global property the bootstrap writes its state to. It is regenerated on each
     * re-registration, so late poll replies for old scripts are ignored.
     */
    private String key;
    private String world =
            "ChromeAdblockScriptlets_" + UUID.randomUUID().toString().replace("-", "");
    /**
     * These record what the last successful registration installed and are the input to
     * canReuseRegistrations.
     */
    private boolean hasRegisteredPrograms;
    private String registeredMain = "";
    private String registeredIsolated = "";
    private String registeredConfigKey = "";
    /**
     * operation is the tail of the running refresh. queuedFuture is shared by every caller waiting
     * for the queued host.
     */
    private CompletableFuture<Void> operation = CompletableFuture.completedFuture(null);
    private CompletableFuture<Void> queuedFuture;
    volatile String failure = "";
    volatile long documents;
    volatile long invoked;
    volatile long errors;
    volatile boolean ready;
    volatile String status = "Scriptlet 尚未注册";

    AdBlockScriptlets(
            ScriptDevTools cdp,
            Supplier<AdBlockEngine> engine,
            Supplier<JSONObject> config,
            Executor loop,
            String testRoot
    ) throws Exception {
        // An empty session marks the root session, and only there do registration or cleanup
        // failures close cdp.
        this(cdp, engine, config, loop, testRoot, "");
    }

    AdBlockScriptlets(
            ScriptDevTools cdp,
            Supplier<AdBlockEngine> engine,
            Supplier<JSONObject> config,
            Executor loop,
            String testRoot,
            String session
    ) throws Exception {
        this(cdp, engine, config, loop, testRoot, session, null);
    }

    AdBlockScriptlets(
            ScriptDevTools cdp,
            Supplier<AdBlockEngine> engine,
            Supplier<JSONObject> config,
            Executor loop,
            String testRoot,
            String session,
            Runnable onRefreshed
    ) throws Exception {
        this.cdp = cdp;
        this.engine = engine;
        this.config = config;
        this.loop = loop;
        this.testRoot = testRoot;
        this.session = session;
        this.onRefreshed = onRefreshed;
        // The template's __CONFIG__ and __PROGRAM__ placeholders are filled by wrap.
        bootstrap = AdBlockEngine.resource("scriptlet-bootstrap.js");
    }

    List<NativeDevToolsBridge.ScriptSpec> currentSpecs() {
        return new ArrayList<>(activeSpecs.values());
    }

    /**
     * Takes over scripts another instance already registered instead of registering anew. This is
     * allowed only when that instance last refreshed with the very engine and config objects
     * supplied now. With no inherited identifiers, adoption still succeeds if the source had no
     * active scripts. On success the host, registration records and key are copied, so polls and
     * later reuse checks agree with the inherited scripts.
     */
    boolean adoptInherited(Map<String, String> inheritedPrograms, AdBlockScriptlets source) {
        if (inheritedPrograms == null || source == null) {
            return false;
        }
        AdBlockEngine currentEngine = engine.get();
        JSONObject currentConfig = config.get();
        if (currentEngine != source.previousEngine || currentConfig != source.previousConfig) {
            return false;
        }
        boolean adopted = false;
        for (String world : List.of("MAIN", "ISOLATED")) {
            String identifier = inheritedPrograms.get("adblock:" + world);
            if (identifier != null && !identifier.isEmpty()) {
                registrations.add(identifier);
                adopted = true;
            }
        }
        // Nothing to inherit is still consistent when the source had no active scripts either.
        if (!adopted && source.activeSpecs.isEmpty()) {
            adopted = true;
        }
        if (!adopted) {
            return false;
        }
        previousEngine = currentEngine;
        previousConfig = currentConfig;
        activeHost = source.activeHost;
        hasRegisteredPrograms = source.hasRegisteredPrograms;
        registeredMain = source.registeredMain;
        registeredIsolated = source.registeredIsolated;
        registeredConfigKey = source.registeredConfigKey;
        key = source.key;
        // The world name is copied so event accepts contexts created in the inherited isolated
        // world.
        world = source.world;
        activeSpecs.clear();
        activeSpecs.putAll(source.activeSpecs);
        ready = true;
        failure = "";
        status = registrations.isEmpty() ? "没有适用的 Scriptlet 规则" : "已原生继承 · 等待新文档执行";
        return true;
    }

    /**
     * A reply counts only while key is unchanged. A "done" state adds one document plus that
     * document's invoked and errors counts, each clamped at zero.
     */
    void tick() {
        if (stopped) {
            return;
        }
        if (!busy && (previousEngine != engine.get() || previousConfig != config.get())) {
            refresh();
        }
        if (!ready || busy || registrations.isEmpty()) {
            return;
        }
        // Captured so a reply from before a re-registration, which replaced key, is dropped; that
        // re-registration already cleared the sets the reply would touch.
        String activeKey = key;
        for (String context : new ArrayList<>(contexts.keySet())) {
            if (inspected.contains(context) || attempts.getOrDefault(context, 0) >= 5
                    || !inspecting.add(context)) {
                continue;
            }
            attempts.merge(context, 1, Integer::sum);
            cdp.commandAsync(session, "Runtime.evaluate", json(
                            "uniqueContextId", context,
                            "expression", "globalThis[" + JSONObject.quote(activeKey) + "] || null",
                            "returnByValue", true,
                            "silent", true
                    ), 2_000L, false)
                    .whenCompleteAsync((response, failure) -> {
                        if (!activeKey.equals(key)) {
                            return;
                        }
                        inspecting.remove(context);
                        // A failed poll or lost context is left out of both sets, so a later tick
                        // retries it until attempts reaches five.
                        if (stopped || !contexts.containsKey(context) || failure != null) {
                            return;
                        }
                        JSONObject result = response.optJSONObject("result");
                        JSONObject value = result == null ? null : result.optJSONObject("value");
                        if (value != null && "done".equals(value.optString("state"))) {
                            inspected.add(context);
                            documents++;
                            invoked += Math.max(0, value.optInt("invoked"));
                            errors += Math.max(0, value.optInt("errors"));
                            status = errors > 0 ? "Scriptlet 同步调用有异常"
                                    : "已观察新文档执行 · 调用 " + invoked + " 次";
                        }
                    }, loop);
        }
    }

    private static String normalizeHost(String host) {
        return host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * True only after the last refresh succeeded for the current engine and config objects and,
     * when the engine makes per-host scriptlets, for this host after trimming and lowercasing.
     */
    boolean matchesHost(String host) {
        AdBlockEngine currentEngine = engine.get();
        JSONObject currentConfig = config.get();
        boolean perHost = currentEngine != null && currentEngine.perHostScriptlets();
        return ready && !busy
                && previousEngine == currentEngine
                && previousConfig == currentConfig
                && (!perHost || normalizeHost(host).equals(activeHost));
    }

    CompletableFuture<Void> refresh() {
        return refreshForHost(activeHost);
    }

    /**
     * Summarizes the config parts that wrap embeds. For example, enabled with disabledSites
     * ["a.com"] gives enabled:["a.com"], and any disabled config gives "disabled".
     */
    static String configSignature(JSONObject config) {
        if (config == null || !config.optBoolean("enabled")) {
            return "disabled";
        }
        JSONArray disabled = config.optJSONArray("disabledSites");
        return "enabled:" + (disabled == null ? "[]" : disabled.toString());
    }

    /**
     * Both programs must be identical. If both are empty, nothing may be registered. Otherwise the
     * config signature must match, because it is baked into the wrapped source, and at least one
     * registration must exist.
     */
    static boolean canReuseRegistrations(
            boolean hasRegisteredPrograms,
            String registeredMain,
            String registeredIsolated,
            String registeredConfigKey,
            String nextMain,
            String nextIsolated,
            String nextConfigKey,
            int activeRegistrationCount
    ) {
        if (!hasRegisteredPrograms
                || !registeredMain.equals(nextMain)
                || !registeredIsolated.equals(nextIsolated)) {
            return false;
        }
        if (nextMain.isEmpty() && nextIsolated.isEmpty()) {
            return activeRegistrationCount == 0;
        }
        return registeredConfigKey.equals(nextConfigKey) && activeRegistrationCount > 0;
    }

    /**
     * An already matching host completes at once. While a refresh runs, a different host or a
     * changed engine or config is queued, and the latest host wins. Every queued caller gets one
     * shared future, completed after the queued refresh. A duplicate request gets the running
     * operation.
     */
    CompletableFuture<Void> refreshForHost(String host) {
        String normalizedHost = normalizeHost(host);
        if (stopped) return operation;
        if (matchesHost(normalizedHost)) {
            return CompletableFuture.completedFuture(null);
        }
        if (busy) {
            if (!normalizedHost.equals(activeHost)
                    || previousEngine != engine.get()
                    || previousConfig != config.get()) {
                queuedHost = normalizedHost;
                if (queuedFuture == null) queuedFuture = new CompletableFuture<>();
                return queuedFuture;
            }
            return operation;
        }
        AdBlockEngine currentEngine = engine.get();
        JSONObject currentConfig = config.get();
        AdBlockEngine oldEngine = previousEngine;
        JSONObject oldConfig = previousConfig;
        previousEngine = currentEngine;
        previousConfig = currentConfig;
        activeHost = normalizedHost;
        queuedHost = null;
        // A one-element array lets the lambdas record that registrations were reused.
        boolean[] unchangedSnapshot = {false};
        busy = true;
        ready = false;
        failure = "";
        if (!hasRegisteredPrograms) status = "正在注册 Scriptlet";
        CompletableFuture<JSONObject> scriptlets;
        // Without an engine or an enabled config the programs are empty, so existing registrations
        // get removed.
        if (currentEngine != null && currentConfig != null && currentConfig.optBoolean("enabled")) {
            scriptlets = currentEngine.perHostScriptlets()
                    ? currentEngine.scriptletsForHost(normalizedHost)
                    : CompletableFuture.completedFuture(currentEngine.scriptlets);
        } else {
            scriptlets = CompletableFuture.completedFuture(new JSONObject());
        }
        String nextConfigKey = configSignature(currentConfig);
        // Each stage returns early without changes if the instance stopped or newer inputs took
        // over. The final stage then leaves ready false, and tick starts another refresh because
        // previousEngine or previousConfig differs.
        operation = scriptlets.thenComposeAsync(programs -> {
            if (stopped || currentEngine != engine.get() || currentConfig != config.get()
                    || !normalizedHost.equals(activeHost)) {
                return CompletableFuture.completedFuture(null);
            }
            boolean enabled = programs != null && currentConfig != null
                    && currentConfig.optBoolean("enabled");
            String nextMain = enabled ? programs.optString("MAIN") : "";
            String nextIsolated = enabled ? programs.optString("ISOLATED") : "";
            if (canReuseRegistrations(
                    hasRegisteredPrograms,
                    registeredMain,
                    registeredIsolated,
                    registeredConfigKey,
                    nextMain,
                    nextIsolated,
                    nextConfigKey,
                    registrations.size()
            )) {
                unchangedSnapshot[0] = true;
                registeredConfigKey = nextConfigKey;
                return CompletableFuture.completedFuture(null);
            }
            hasRegisteredPrograms = false;
            registeredMain = "";
            registeredIsolated = "";
            registeredConfigKey = "";
            // A new key and cleared poll state keep results from old scripts from being counted
            // for the new ones.
            key = "__adblockScriptlets_" + UUID.randomUUID().toString().replace("-", "");
            attempts.clear();
            inspected.clear();
            inspecting.clear();
            activeSpecs.clear();
            status = "正在注册 Scriptlet";
            // Old scripts are removed before new ones are added. The two worlds then register one
            // after the other, so a failure stops the chain.
            CompletableFuture<Void> registered = removeRegistrations();
            if (enabled) {
                for (String worldName : List.of("MAIN", "ISOLATED")) {
                    String program = worldName.equals("MAIN") ? nextMain : nextIsolated;
                    if (program.isEmpty()) continue;
                    registered = registered.thenComposeAsync(ignored -> {
                        if (stopped || currentEngine != engine.get() || currentConfig != config.get()
                                || !normalizedHost.equals(activeHost)) {
                            return CompletableFuture.completedFuture(null);
                        }
                        String wrapped = wrap(program, currentConfig);
                        // MAIN gets no worldName, so it runs in the page's own world; ISOLATED
                        // runs in this instance's world.
                        String targetWorld = worldName.equals("ISOLATED") ? world : "";
                        // With runImmediately false, the script applies to documents created
                        // later, not to the current one.
                        JSONObject parameters = json("source", wrapped, "runImmediately", false);
                        if (!targetWorld.isEmpty()) put(parameters, "worldName", targetWorld);
                        return cdp.commandAsync(session, "Page.addScriptToEvaluateOnNewDocument", parameters, 15_000L, false)
                                .thenAcceptAsync(result -> {
                                    if (detached) return;
                                    String identifier = result.optString("identifier");
                                    // An empty identifier fails the refresh, and on the root
                                    // session it also closes the connection.
                                    if (identifier.isEmpty()) {
                                        if (session.isEmpty()) cdp.close("Scriptlet 注册未获确认");
                                        throw new IllegalStateException("Scriptlet 注册未获确认");
                                    }
                                    registrations.add(identifier);
                                    activeSpecs.put("adblock:" + worldName,
                                            new NativeDevToolsBridge.ScriptSpec(
                                                    "adblock:" + worldName, wrapped, targetWorld));
                                }, loop);
                    }, loop);
                }
            }
            // The records are set only when registration finished for inputs that are still
            // current, so a stale refresh never makes later refreshes reuse its scripts.
            return registered.thenRunAsync(() -> {
                if (stopped || detached || currentEngine != engine.get() || currentConfig != config.get()
                        || !normalizedHost.equals(activeHost)) return;
                hasRegisteredPrograms = true;
                this.registeredMain = nextMain;
                this.registeredIsolated = nextIsolated;
                this.registeredConfigKey = nextConfigKey;
            }, loop);
        }, loop).handleAsync((ignored, failure) -> {
            // On failure the records are cleared so the next refresh registers from scratch, the
            // message is saved, and whatever got registered is removed.
            if (failure == null || detached) {
                return CompletableFuture.completedFuture(null);
            }
            hasRegisteredPrograms = false;
            registeredMain = "";
            registeredIsolated = "";
            registeredConfigKey = "";
            activeSpecs.clear();
            this.failure = AdBlockService.message(failure);
            status = "Scriptlet 注册失败：" + this.failure;
            // This yields a nested future that the following thenCompose flattens, so the last
            // stage waits for cleanup. A cleanup failure other than already-removed closes the
            // root connection.
            return removeRegistrations().handle((ignoredCleanup, cleanupFailure) -> {
                if (cleanupFailure != null && !detached && session.isEmpty()
                        && !isAlreadyRemovedError(cleanupFailure)) {
                    cdp.close("Scriptlet 清理失败：" + AdBlockService.message(cleanupFailure));
                }
                return null;
            });
        }, loop).thenCompose(nested -> nested).thenRunAsync(() -> {
            // Runs after success or failure: it clears busy, drains the queue, and sets ready only
            // if there was no failure and the inputs are unchanged.
            busy = false;
            CompletableFuture<Void> pending = queuedFuture;
            String next = queuedHost;
            queuedHost = null;
            queuedFuture = null;
            if (stopped) {
                if (pending != null) pending.complete(null);
                return;
            }
            ready = failure.isEmpty() && currentEngine == engine.get() && currentConfig == config.get();
            // A reused registration keeps a status that already reports observed executions,
            // unless none were counted.
            if (ready && (!unchangedSnapshot[0] || invoked == 0)) {
                status = registrations.isEmpty() ? "没有适用的 Scriptlet 规则" : "已预注册 · 等待新文档执行";
            }
            // onRefreshed fires when registrations changed or when the engine or config object
            // differs from the previous refresh's.
            if (onRefreshed != null
                    && (!unchangedSnapshot[0]
                    || oldEngine != currentEngine
                    || oldConfig != currentConfig)) {
                onRefreshed.run();
            }
            // The queued host runs only if it still differs or the inputs changed again. Its
            // completion, whether it succeeds or fails, completes the waiting callers' future.
            if (next != null && (!next.equals(activeHost)
                    || previousEngine != engine.get()
                    || previousConfig != config.get())) {
                CompletableFuture<Void> queued = refreshForHost(next);
                if (pending != null) queued.whenComplete((done, queuedFailure) -> pending.complete(null));
            } else if (pending != null) {
                pending.complete(null);
            }
        }, loop);
        return operation;
    }

    /**
     * __CONFIG__ gets key, the enabled flag, testRoot (empty when null) and disabledSites as
     * ASCII-escaped JSON, and __PROGRAM__ gets the program. requireAscii then checks the whole
     * result.
     */
    private String wrap(String program, JSONObject currentConfig) {
        JSONArray disabled = currentConfig.optJSONArray("disabledSites");
        JSONObject boot = json(
                "key", key,
                "enabled", currentConfig.optBoolean("enabled"),
                "root", testRoot == null ? "" : testRoot,
                "disabledSites", disabled == null ? new JSONArray() : disabled
        );
        return ScriptSource.requireAscii(bootstrap
                .replace("__CONFIG__", ScriptSource.asciiJson(boot.toString()))
                .replace("__PROGRAM__", program));
    }

    /**
     * Created contexts are kept only if they are default or named after world, up to 256 entries.
     * A cleared event resets all tracking. A destroyed event removes by unique id when one is
     * given, otherwise by numeric id, then prunes the other sets.
     */
    void event(String method, JSONObject parameters) {
        if (stopped) return;
        if (method.equals("Runtime.executionContextCreated")) {
            JSONObject description = parameters.optJSONObject("context");
            JSONObject auxData = description == null ? null : description.optJSONObject("auxData");
            // A missing auxData rejects the context. Otherwise it must be the default context or
            // carry this instance's world name.
            if (auxData == null || !auxData.optBoolean("isDefault")
                    && !world.equals(description.optString("name"))) {
                return;
            }
            String context = description.optString("uniqueId");
            if (!context.isEmpty() && contexts.size() < 256) {
                contexts.put(context, description.optInt("id"));
            }
        } else if (method.equals("Runtime.executionContextsCleared")) {
            contexts.clear();
            inspected.clear();
            inspecting.clear();
            attempts.clear();
        } else if (method.equals("Runtime.executionContextDestroyed")) {
            String unique = parameters.optString("executionContextUniqueId");
            int id = parameters.optInt("executionContextId", -1);
            contexts.entrySet().removeIf(entry -> !unique.isEmpty()
                    ? entry.getKey().equals(unique) : entry.getValue() == id);
            inspected.retainAll(contexts.keySet());
            inspecting.retainAll(contexts.keySet());
            attempts.keySet().retainAll(contexts.keySet());
        }
    }

    private CompletableFuture<Void> removeRegistrations() {
        return removeAll(registrations, identifier -> cdp.commandAsync(
                session,
                "Page.removeScriptToEvaluateOnNewDocument",
                json("identifier", identifier),
                3_000L,
                false
        ), loop);
    }

    static boolean isAlreadyRemovedError(Throwable failure) {
        return CdpErrors.isAlreadyRemoved(failure);
    }

    /**
     * Starts every removal at once over a copy, because entries leave the list as they finish.
     * Success or already-removed drops the identifier. Other failures, including exceptions remove
     * throws directly, keep the identifier and make the combined future fail, though allOf still
     * waits for every removal.
     */
    static CompletableFuture<Void> removeAll(
            List<String> registrations,
            Function<String, CompletableFuture<?>> remove,
            Executor loop
    ) {
        List<CompletableFuture<?>> operations = new ArrayList<>();
        for (String identifier : new ArrayList<>(registrations)) {
            try {
                operations.add(remove.apply(identifier).handleAsync((ignored, failure) -> {
                    if (failure != null && !isAlreadyRemovedError(failure)) {
                        throw failure instanceof CompletionException completion
                                ? completion : new CompletionException(failure);
                    }
                    registrations.remove(identifier);
                    return null;
                }, loop));
            } catch (RuntimeException immediateFailure) {
                if (isAlreadyRemovedError(immediateFailure)) {
                    registrations.remove(identifier);
                } else {
                    CompletableFuture<Object> failed = new CompletableFuture<>();
                    failed.completeExceptionally(immediateFailure);
                    operations.add(failed);
                }
            }
        }
        return CompletableFuture.allOf(operations.toArray(CompletableFuture[]::new));
    }

    /**
     * Releases queued callers, then waits for the running operation, ignoring its failure, before
     * removing registrations, so identifiers added by a registration still in flight are removed
     * as well.
     */
    CompletableFuture<Void> close() {
        stopped = true;
        ready = false;
        hasRegisteredPrograms = false;
        registeredMain = "";
        registeredIsolated = "";
        registeredConfigKey = "";
        queuedHost = null;
        CompletableFuture<Void> pending = queuedFuture;
        if (pending != null) {
            pending.complete(null);
            queuedFuture = null;
        }
        contexts.clear();
        inspected.clear();
        attempts.clear();
        return operation.handle((ignored, failure) -> null)
                .thenComposeAsync(ignored -> removeRegistrations(), loop);
    }

    /**
     * Sends nothing: all state, including registration identifiers, is dropped locally, and stages
     * still in flight see detached and skip their updates.
     */
    void detached() {
        stopped = true;
        detached = true;
        ready = false;
        hasRegisteredPrograms = false;
        registeredMain = "";
        registeredIsolated = "";
        registeredConfigKey = "";
        queuedHost = null;
        CompletableFuture<Void> pending = queuedFuture;
        if (pending != null) {
            pending.complete(null);
            queuedFuture = null;
        }
        registrations.clear();
        contexts.clear();
        inspected.clear();
        inspecting.clear();
        attempts.clear();
    }

    /**
     * Takes alternating name and value arguments, so the count must be even.
     */
    private static JSONObject json(Object... values) {
        JSONObject value = new JSONObject();
        for (int index = 0; index < values.length; index += 2) {
            put(value, (String) values[index], values[index + 1]);
        }
        return value;
    }

    /**
     * Any exception from put is rethrown as an unchecked IllegalStateException.
     */
    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
