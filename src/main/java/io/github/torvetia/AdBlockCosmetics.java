/*
 * Drives cosmetic element hiding in browser pages over the DevTools Protocol. It registers a page
 * script and a binding in an isolated world unique to this instance, tracks each matching
 * execution context as a Document, and answers the script's requests by querying the engine and
 * writing CSS into forced style sheets. installAsync must run first: it enables the DOM, CSS and
 * Runtime domains, adds the binding, registers the new-document script, then sets enabled and
 * calls tick. After that, event feeds protocol events in, tick reconciles documents with frames
 * and sends heartbeats, and receive turns binding messages into query, apply, preview, clear and
 * save operations. Each Document's epoch, plan and pending requests are shared state that
 * invalidate resets when the frame, URL, engine or config changes, so late async results are
 * dropped.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable state lives in plain collections and fields without locking, and the continuations here
 * that change it are posted to the loop executor.
 */
final class AdBlockCosmetics {
    /**
     * Persists a selector picked on a page URL; the BooleanSupplier lets the saver ask whether the
     * picker session that requested the save is still valid.
     */
    interface RuleSaver {
        CompletableFuture<JSONObject> save(String url, String selector, BooleanSupplier current);
    }

    /**
     * State for one isolated-world execution context in one frame: context is the protocol's
     * numeric id, and unique is its uniqueId, which every Runtime.evaluate here targets.
     */
    private static final class Document {
        final int context;
        final String unique;
        final String frame;
        /**
         * Random token handed to the page script by start; later messages must echo it as
         * documentId to be accepted.
         */
        final String id = UUID.randomUUID().toString();
        /**
         * Loader id of the frame's document; left empty when the frame had no URL at creation and
         * filled in by boot or reconcile once the URL is supported. A different loader later means
         * the frame navigated, and the document is retired.
         */
        String loader;
        String url = "";
        String top = "";
        /**
         * Cleared by retire and by detached; the save check and the reply handler still read it
         * after that.
         */
        volatile boolean active = true;
        /**
         * booted means start was sent, scriptReady that the page reported ready, heartbeatPending
         * limits heartbeats to one in flight, saving opens the window for one save message,
         * suspended marks a document already invalidated while not current.
         */
        boolean booted, scriptReady, heartbeatPending, saving, suspended;
        /**
         * nanoTime deadline before which reconcile does not re-inject the page script.
         */
        long nextInstall;
        /**
         * Tail of the chain that serializes this document's style sheet writes; every style call
         * appends to it.
         */
        CompletableFuture<Void> styles = CompletableFuture.completedFuture(null);
        /**
         * Protocol style sheet ids for the applied rules and for the picker preview, created on
         * first non-empty write.
         */
        String sheet;
        String previewSheet;
        /**
         * Set once sheet creation yields an empty or duplicate id; from then on every style call
         * fails.
         */
        boolean styleUnavailable;
        /**
         * Bumped by invalidate; async work captures it at arrival and gives up when it has moved.
         */
        volatile long epoch;
        /**
         * Last query result as a random ticket plus CSS text, valid only with the engine and
         * config objects it was built from, which apply compares by identity.
         */
        JSONObject plan;
        AdBlockEngine planEngine;
        JSONObject planConfig;
        /**
         * Page request id to in-flight operation; receive allows at most 8 entries and the page
         * may cancel one by id.
         */
        final Map<Integer, CompletableFuture<?>> requests = new HashMap<>();

        Document(int context, String unique, String frame, String loader) {
            this.context = context;
            this.unique = unique;
            this.frame = frame;
            this.loader = loader;
        }
    }

    /**
     * Random per instance, so the world name, binding name and page global key below belong to
     * this instance alone.
     */
    private final String nonce = UUID.randomUUID().toString().replace("-", "");
    private final String world = "ChromeAdblock_" + nonce;
    private final String binding = "__adblock_" + nonce;
    private final String key = "__adblockPage_" + nonce;
    /**
     * Keyed by execution context id; limited to 128 entries, counted together with creating in
     * tick.
     */
    private final Map<Integer, Document> documents = new HashMap<>();
    /**
     * Frame ids with a Page.createIsolatedWorld call in flight, so tick does not request a second
     * world for the same frame.
     */
    private final Set<String> creating = new HashSet<>();
    private final ScriptDevTools cdp;
    private final String session;
    private final AdBlockFrames frames;
    private final Supplier<AdBlockEngine> engine;
    private final Supplier<JSONObject> config;
    private final Executor loop;
    private final RuleSaver saver;
    private final Predicate<String> testScope;
    /**
     * Completes when the setup chain of installAsync settles; close waits on it before tearing
     * down.
     */
    private CompletableFuture<Void> installation = CompletableFuture.completedFuture(null);
    private String source;
    private String registration;
    private boolean enabled;
    private boolean stopped;
    private boolean detached;
    private boolean forceSheetVerified;
    /**
     * nanoTime deadline for the next heartbeat round.
     */
    private long nextHeartbeat;
    /**
     * Engine and config objects seen by the last tick; a different object makes tick reset every
     * booted document.
     */
    private AdBlockEngine previousEngine;
    private JSONObject previousConfig;
    /**
     * Document hosting the element picker, or null.
     */
    private volatile Document picking;
    private Consumer<JSONObject> pickerListener;
    /**
     * New flag per picker start; revoking sets it false, which a save started under that session
     * then observes.
     */
    private volatile AtomicBoolean pickerPermit;
    /**
     * Memoized teardown, so repeated close calls share one future.
     */
    private CompletableFuture<Void> cleanup;
    /**
     * Text shown to the user; volatile so readers on other threads see the latest assignment.
     */
    volatile String status = "元素隐藏尚未连接";

    AdBlockCosmetics(ScriptDevTools cdp, AdBlockFrames frames, Supplier<AdBlockEngine> engine,
                     Supplier<JSONObject> config, Executor loop, RuleSaver saver,
                     Predicate<String> testScope) {
        // Uses an empty session id.
        this(cdp, frames, engine, config, loop, saver, testScope, "");
    }

    AdBlockCosmetics(ScriptDevTools cdp, AdBlockFrames frames, Supplier<AdBlockEngine> engine,
                     Supplier<JSONObject> config, Executor loop, RuleSaver saver,
                     Predicate<String> testScope, String session) {
        this.cdp = cdp;
        this.session = session;
        this.frames = frames;
        this.engine = engine;
        this.config = config;
        this.loop = loop;
        this.saver = saver;
        this.testScope = testScope;
    }

    /**
     * The allOf gate makes sure the domains are enabled and the binding exists before the script
     * is registered for new documents in the world. An empty identifier fails the returned future,
     * and a detached or stopped instance never becomes enabled.
     */
    CompletableFuture<Void> installAsync() {
        try {
            source = "(()=>{" + AdBlockEngine.resource("page.js")
                + "\nChromeAdblockPage.install(" + JSONObject.quote(binding) + "," + JSONObject.quote(key) + ");})()";
        } catch (Exception error) {
            // A missing resource fails the future instead of throwing to the caller.
            return failed(error);
        }
        installation = CompletableFuture.allOf(
            setup("DOM.enable", new JSONObject()).thenComposeAsync(response ->
                setup("CSS.enable", new JSONObject()), loop),
            setup("Runtime.enable", new JSONObject()).thenComposeAsync(response ->
                setup("Runtime.addBinding", object("name", binding, "executionContextName", world)), loop))
            .thenComposeAsync(ready ->
                setup("Page.addScriptToEvaluateOnNewDocument", object("source", source, "worldName", world)), loop)
            .thenAcceptAsync(response -> {
                if (detached) return;
                // Stored before the stopped check, so a close during setup still removes the
                // registration.
                registration = response.optString("identifier");
                if (registration.isEmpty()) throw new IllegalStateException("元素隐藏注册未获确认");
                // A close that arrived during setup keeps enabled false, so tick stays idle.
                if (stopped) return;
                enabled = true;
                status = "元素隐藏入口已连接";
                tick();
            }, loop);
        return installation;
    }

    /**
     * Refuses new setup commands once stopped, so close cuts the chain short with a cancellation.
     */
    private CompletableFuture<JSONObject> setup(String method, JSONObject params) {
        if (stopped) return failed(new CancellationException());
        return command(method, params);
    }

    /**
     * Records only the exception's class name in the status.
     */
    void unavailable(Exception error) {
        status = "元素隐藏入口不可用：" + error.getClass().getSimpleName();
    }

    /**
     * Drops the fragment so in-page anchor changes are not seen as navigation; e.g. "a.html#top"
     * becomes "a.html".
     */
    private static String normalized(String value) {
        int index = value.indexOf('#');
        return index < 0 ? value : value.substring(0, index);
    }

    /**
     * Requires a web URI; without a test predicate, URLs reserved by the test server are excluded,
     * otherwise the predicate alone decides.
     */
    private boolean supported(String url) {
        return UserScript.webUri(url) != null
            && (testScope == null ? !ScriptTestServer.reserved(url) : testScope.test(url));
    }

    /**
     * Current means the instance runs, this document is still the one registered for its context
     * id, its frame keeps the same loader, and both the frame URL and the top URL are supported.
     * Async callbacks recheck this before acting.
     */
    private boolean current(Document document) {
        return enabled && !stopped && document.active && documents.get(document.context) == document
            && document.loader.equals(frames.loader(document.frame))
            && supported(frames.documentUrl(document.frame)) && supported(frames.topUrl());
    }

    /**
     * current plus the config's enabled flag and the top-level site not being in disabledSites,
     * compared case-insensitively; a null config blocks.
     */
    private boolean allowed(Document document) {
        JSONObject values = config.get();
        if (!current(document) || values == null || !values.optBoolean("enabled")) return false;
        JSONArray disabled = values.optJSONArray("disabledSites");
        String site = UserScript.site(frames.topUrl());
        if (disabled != null) for (int index = 0; index < disabled.length(); index++) {
            if (site.equalsIgnoreCase(disabled.optString(index))) return false;
        }
        return true;
    }

    /**
     * Context creation and destruction maintain documents, bindingCalled delivers page messages,
     * and frame or network events trigger reconcile.
     */
    void event(String method, JSONObject params) throws Exception {
        if (stopped) return;
        if (method.equals("Runtime.executionContextCreated")) {
            JSONObject context = params.getJSONObject("context");
            JSONObject auxData = context.optJSONObject("auxData");
            // Only non-default isolated contexts named with this instance's world and carrying a
            // uniqueId are tracked.
            if (!world.equals(context.optString("name")) || auxData == null || auxData.optBoolean("isDefault")
                || !"isolated".equals(auxData.optString("type")) || context.optString("uniqueId").isEmpty()) return;
            // At 128 documents further contexts are ignored and the status reports the limit.
            if (documents.size() >= 128) {
                status = "元素隐藏文档数量已达上限";
                return;
            }
            String frame = auxData.optString("frameId");
            // Loader stays empty while the frame URL is still empty, to be filled once a real URL
            // appears.
            Document document = new Document(context.getInt("id"), context.getString("uniqueId"), frame,
                frames.documentUrl(frame).isEmpty() ? "" : frames.loader(frame));
            Document previous = documents.put(document.context, document);
            // A reused context id replaces the old document, which is retired.
            if (previous != null) retire(previous);
        } else if (method.equals("Runtime.executionContextDestroyed")) {
            Document document = documents.get(params.optInt("executionContextId"));
            // When a uniqueId is given it must match, so a destroyed event for an older context
            // with the same numeric id leaves the newer document alone.
            if (document != null && (!params.has("executionContextUniqueId")
                || document.unique.equals(params.optString("executionContextUniqueId")))) {
                documents.remove(document.context);
                retire(document);
            }
        } else if (method.equals("Runtime.executionContextsCleared")) {
            // Iterates a copy, then clears the map in one step.
            for (Document document : new ArrayList<>(documents.values())) retire(document);
            documents.clear();
        } else if (method.equals("Runtime.bindingCalled") && binding.equals(params.optString("name"))) {
            Document document = documents.get(params.optInt("executionContextId"));
            String payload = params.optString("payload");
            // Payloads over 262,144 characters are dropped before parsing.
            if (document == null || payload.length() > 262_144) return;
            JSONObject message = new JSONObject(payload);
            // ready carries no documentId because the page has none yet; every other message must
            // echo the id and come from a current document.
            if ("ready".equals(message.optString("type"))) {
                document.scriptReady = true;
                boot(document);
            } else if (document.id.equals(message.optString("documentId")) && current(document)) {
                receive(document, message);
            }
        }
        // These events can change a frame's loader or URL, so all documents are rechecked.
        if (method.startsWith("Page.frame") || method.equals("Page.navigatedWithinDocument")
            || method.equals("Network.requestWillBeSent") || method.equals("Network.loadingFailed")) {
            reconcile();
        }
    }

    /**
     * Sends start once the script reports ready and the document is current; booted is set before
     * the call so start goes out once. The recorded url and top are the baseline for change
     * detection in reconcile.
     */
    private void boot(Document document) {
        if (!document.booted && document.loader.isEmpty() && supported(frames.documentUrl(document.frame))) {
            document.loader = frames.loader(document.frame);
        }
        if (!document.scriptReady || document.booted || !current(document)) return;
        document.url = normalized(frames.documentUrl(document.frame));
        document.top = normalized(frames.topUrl());
        document.booted = true;
        evaluate(document, "start(" + JSONObject.quote(document.id) + ")", false)
            .whenCompleteAsync((callbackResult, error) -> {
                // A start failure is reported only if the document is still current.
                if (error != null && current(document)) status = "元素隐藏执行器启动失败";
            }, loop);
    }

    /**
     * Per document: retire on frame removal or new loader, suspend with one invalidation while not
     * current, refresh after a URL or top change, then boot and re-inject the script until it
     * reports ready.
     */
    private void reconcile() {
        // Iterates a copy because documents are removed inside the loop.
        for (Document document : new ArrayList<>(documents.values())) {
            if (!document.booted && document.loader.isEmpty() && supported(frames.documentUrl(document.frame))) {
                document.loader = frames.loader(document.frame);
            }
            if (!frames.ids().contains(document.frame) || !document.loader.equals(frames.loader(document.frame))) {
                documents.remove(document.context);
                retire(document);
                continue;
            }
            if (!current(document)) {
                if (!document.suspended) invalidate(document);
                document.suspended = true;
                continue;
            }
            if (document.suspended) {
                document.suspended = false;
                // Clearing url forces the change branch below to invalidate and refresh after a
                // suspension.
                document.url = "";
            }
            String url = normalized(frames.documentUrl(document.frame));
            String top = normalized(frames.topUrl());
            // E.g. a move from "/a" to "/b" drops the plan and pending requests, records the new
            // URLs and tells the page script to refresh.
            if (document.booted && (!url.equals(document.url) || !top.equals(document.top))) {
                invalidate(document);
                document.url = url;
                document.top = top;
                evaluate(document, "refresh()", false);
            }
            boot(document);
            // Re-inject the page script at most every five seconds until it reports ready.
            if (!document.scriptReady && System.nanoTime() >= document.nextInstall && source != null) {
                document.nextInstall = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
                evaluateSource(document, source, false);
            }
        }
    }

    /**
     * Does nothing until installAsync enabled the instance. Reconciles documents, resets booted
     * documents when the engine or config object changed, sends heartbeats at most every five
     * seconds, and creates isolated worlds in frames with no active document.
     */
    void tick() {
        if (!enabled || stopped) return;
        reconcile();
        // Compares identity, not content: a new config object with equal values still resets every
        // document.
        boolean engineChanged = previousEngine != engine.get() || previousConfig != config.get();
        previousEngine = engine.get();
        previousConfig = config.get();
        boolean due = System.nanoTime() >= nextHeartbeat;
        if (due) nextHeartbeat = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        for (Document document : documents.values()) {
            if (!current(document) || !document.booted) continue;
            if (engineChanged) {
                invalidate(document);
                evaluate(document, "reset()", false);
            }
            if (due && !document.heartbeatPending) {
                document.heartbeatPending = true;
                evaluateSource(document, pageCall("heartbeat()"), true).whenCompleteAsync((value, error) -> {
                    document.heartbeatPending = false;
                    // Only an explicit false from the page counts as stopped; an error or
                    // undefined result from the optional call leaves the status alone.
                    if (error == null && Boolean.FALSE.equals(value) && current(document)) {
                        status = "页面执行器已停止，请刷新网页";
                    }
                }, loop);
            }
        }
        for (String frame : frames.ids()) {
            // Skips frames with unsupported URLs, a creation already in flight or an active
            // document, and stops adding once documents plus pending creations reach 128.
            if (!supported(frames.documentUrl(frame)) || !supported(frames.topUrl()) || creating.contains(frame)
                || documents.values().stream().anyMatch(existing -> frame.equals(existing.frame) && existing.active)
                || documents.size() + creating.size() >= 128) continue;
            creating.add(frame);
            command("Page.createIsolatedWorld", object("frameId", frame, "worldName", world))
                .whenCompleteAsync((response, error) -> {
                    creating.remove(frame);
                    if (stopped || error != null) {
                        if (error != null) status = "部分 frame 的隔离世界不可用";
                        return;
                    }
                    // Injects the script only if the new context is already tracked and current;
                    // otherwise reconcile injects it later.
                    Document document = documents.get(response.optInt("executionContextId"));
                    if (document == null || !current(document)) return;
                    evaluateSource(document, source, false);
                }, loop);
        }
    }

    /**
     * status, picker and cancel are handled at once; other types become tracked operations keyed
     * by the page's id. Each captures epoch, engine and config at arrival, and its completion
     * replies only if it is still the registered request and the document is active.
     */
    private void receive(Document document, JSONObject message) throws Exception {
        String type = message.optString("type");
        int id = message.optInt("id");
        if ("status".equals(type)) {
            JSONObject value = message.optJSONObject("status");
            JSONObject procedural;
            if (value != null && "error".equals(value.optString("state"))) {
                status = "元素隐藏异常：" + shortMessage(value.optString("message"));
            } else if (value != null && "applied".equals(value.optString("state"))
                && (procedural = value.optJSONObject("procedural")) != null) {
                status = "元素隐藏样式已应用（不代表命中数量） · 过程式规则 " + procedural.optInt("rules");
                // E.g. 2 disabled and 3 omitted rules report 5 skipped.
                int skipped = procedural.optInt("disabled") + procedural.optInt("omitted");
                if (skipped > 0) status += " · 已跳过 " + skipped + " 条";
                if (procedural.optInt("errors") > 0) status += "\n" + shortMessage(procedural.optString("message"));
                if (procedural.optBoolean("irreversible")) status += "\n本页有删除节点/属性的规则，关闭后需刷新恢复";
                if (value.optBoolean("truncatedSurvey")) status += " · 通用规则扫描已达上限";
            } else if (value != null && "applied".equals(value.optString("state"))) {
                status = "元素隐藏样式已应用（不代表命中数量）";
                if (value.optBoolean("truncatedSurvey")) status += " · 通用规则扫描已达上限";
            } else if (value != null && "disabled".equals(value.optString("state"))) {
                status = "本页元素过滤已暂停";
                JSONObject disabledProcedural = value.optJSONObject("procedural");
                if (disabledProcedural != null && disabledProcedural.optBoolean("irreversible")) {
                    status += "\n已删除的节点/属性需刷新恢复";
                }
            }
        } else if ("picker".equals(type)) {
            JSONObject pickerState = message.optJSONObject("state");
            if (picking == document && pickerListener != null && pickerState != null) {
                pickerListener.accept(pickerState);
            }
        } else if ("cancel".equals(type)) {
            // Removing the entry makes the completion handler's remove fail, so no reply is sent
            // for a page-cancelled request.
            CompletableFuture<?> request = document.requests.remove(id);
            if (request != null) request.cancel(false);
        } else if (id <= 0 || document.requests.containsKey(id) || document.requests.size() >= 8) {
            return;
        } else {
            long epoch = document.epoch;
            AdBlockEngine snapshotEngine = engine.get();
            JSONObject snapshotConfig = config.get();
            final AtomicBoolean canceled = new AtomicBoolean();
            CompletableFuture<?> operation;
            switch (type) {
                case "query" -> {
                    // Rejects a query for a URL the frame has left, fragments ignored, or when no
                    // engine is loaded.
                    if (!normalized(message.optString("url")).equals(normalized(frames.documentUrl(document.frame))) || snapshotEngine == null) {
                        reply(document, id, null, new IllegalStateException("页面地址已变化"));
                        return;
                    }
                    JSONArray hashes = message.getJSONArray("hashes");
                    if (hashes.length() > 20000) {
                        reply(document, id, null, new IllegalArgumentException("页面特征数量超限"));
                        return;
                    }
                    CompletableFuture<JSONObject> query = snapshotEngine.cosmetic(object(
                        "url", frames.documentUrl(document.frame), "topURL", frames.topUrl(),
                        "documentId", document.id, "hashes", hashes));
                    // The engine answer is turned into a cancellation if the document, epoch,
                    // engine or config changed while it was computed.
                    CompletableFuture<JSONObject> result = query.thenApplyAsync(value -> {
                        if (!current(document) || document.epoch != epoch || snapshotEngine != engine.get()
                            || snapshotConfig != config.get()) throw new CancellationException();
                        // A disabled site still gets a plan, with empty css and enabled false, so
                        // the page clears its rules.
                        JSONObject output = allowed(document) ? value : object(
                            "documentId", document.id, "url", normalized(frames.documentUrl(document.frame)),
                            "sessionId", value.optString("sessionId"), "revision", value.optLong("revision"),
                            "enabled", false,
                            "reason", "site-exception", "css", new JSONArray(), "procedural", new JSONArray());
                        JSONArray selectors = output.optJSONArray("css");
                        // At most 256 entries and 4,194,304 characters in total; e.g. 256
                        // selectors of 16,384 characters each hit the limit exactly and pass.
                        if (selectors == null || selectors.length() > 256) {
                            throw new IllegalArgumentException("外观样式超出范围");
                        }
                        int characters = 0;
                        for (int index = 0; index < selectors.length(); index++) {
                            characters += selectors.optString(index).length();
                        }
                        if (characters > 4_194_304) throw new IllegalArgumentException("外观样式超过 4 Mi 字符");
                        // The plan keeps the snapshot it came from; apply checks the engine,
                        // config and ticket against it.
                        document.planEngine = snapshotEngine;
                        document.planConfig = snapshotConfig;
                        document.plan = object("ticket", UUID.randomUUID().toString(), "text",
                            cssText(selectors, output.optBoolean("enabled")));
                        try {
                            output.put("ticket", document.plan.getString("ticket"));
                            return output;
                        } catch (Exception error) {
                            throw new IllegalStateException(error);
                        }
                    }, loop);
                    // Propagate cancellation of the page request to the engine query.
                    result.whenComplete((value, error) -> {
                        // Cancels the engine query when the page request is cancelled.
                        if (result.isCancelled()) query.cancel(false);
                    });
                    operation = result;
                }
                case "apply" -> {
                    // The plan is stale if invalidate dropped it, the engine or config object was
                    // replaced, or the ticket differs.
                    if (document.plan == null || document.planEngine != snapshotEngine || document.planConfig != snapshotConfig
                        || !message.optString("ticket").equals(document.plan.optString("ticket"))) {
                        reply(document, id, null, new IllegalStateException("外观规则计划已过期"));
                        return;
                    }
                    // Site exceptions are rechecked at apply time, writing empty CSS if the site
                    // became disabled; the result is 1 for non-empty CSS and 0 otherwise.
                    String css = allowed(document) ? document.plan.optString("text") : "";
                    operation = style(document, false, css, () -> !canceled.get() && current(document)
                        && document.epoch == epoch && snapshotEngine == engine.get()
                        && snapshotConfig == config.get()).thenApply(ignored -> !css.isEmpty() ? 1 : 0);
                }
                case "preview" -> {
                    String selector = message.getString("selector");
                    // Preview works only for the picking document and an allowed site; the
                    // selector must be non-blank, at most 4096 characters, and free of braces, CR,
                    // LF and NUL, so it stays a single selector in front of the appended block.
                    if (picking != document || !allowed(document) || selector.trim().isEmpty() || selector.length() > 4096
                        || selector.matches("(?s).*[{}\\r\\n\\x00].*")) {
                        reply(document, id, null, new IllegalArgumentException("元素预览无效"));
                        return;
                    }
                    operation = style(document, true, selector + "\n{display:none!important;}",
                        () -> !canceled.get() && picking == document && allowed(document) && document.epoch == epoch);
                }
                // Clears run regardless of state, since their check always passes.
                case "clearPreview" -> operation = style(document, true, "", () -> true);
                case "clear" -> operation = style(document, false, "", () -> true);
                case "save" -> {
                    // A save is accepted only inside the window the picker opened for its save
                    // action; saving is cleared here so one confirmation allows one save.
                    if (picking != document || !document.saving || !allowed(document)) {
                        reply(document, id, null, new IllegalStateException("未确认保存元素规则"));
                        return;
                    }
                    document.saving = false;
                    // Captures this session's permit; a later revoke or new picker start turns the
                    // saver's check false.
                    AtomicBoolean pickerCurrent = pickerPermit;
                    operation = saver.save(frames.documentUrl(document.frame), message.getString("selector"),
                        () -> document.active && document.epoch == epoch && picking == document
                            && pickerCurrent != null && pickerCurrent.get());
                }
                default -> {
                    reply(document, id, null, new IllegalArgumentException("未知的页面操作"));
                    return;
                }
            }
            // Marks cancellation so the apply and preview checks stop before a sheet is created or
            // written.
            operation.whenComplete((ignored, error) -> {
                if (error instanceof CancellationException) {
                    canceled.set(true);
                }
            });
            // The reply handler runs asynchronously on loop after this put and uses remove(id,
            // operation), so a cancel or invalidate that already dropped the entry suppresses the
            // reply.
            document.requests.put(id, operation);
            operation.whenCompleteAsync((result, error) -> {
                if (document.requests.remove(id, operation) && document.active) {
                    reply(document, id, result, error);
                }
            }, loop);
        }
    }

    /**
     * Joins selectors one per line; a disabled plan gives empty text, which clears the sheet.
     */
    private static String cssText(JSONArray selectors, boolean enabled) {
        if (!enabled) return "";
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < selectors.length(); index++) {
            text.append(selectors.optString(index)).append('\n');
        }
        return text.toString();
    }

    /**
     * Calls the page's reply with the id, the result as a JSON literal, and the error message
     * quoted and cut to 300 characters, or null on success.
     */
    private void reply(Document document, int id, Object result, Throwable error) {
        evaluate(document, "reply(" + id + "," + jsonValue(result) + "," + (error == null
            ? "null" : JSONObject.quote(shortMessage(error.getMessage()))) + ")", false);
    }

    /**
     * Chains onto document.styles so writes happen in call order; handleAsync swallows an earlier
     * failure so later writes still run. The check runs before sheet creation and again before the
     * text is set.
     */
    private CompletableFuture<Void> style(Document document, boolean preview, String css,
                                          BooleanSupplier current) {
        return document.styles = document.styles.handleAsync((ignored, error) -> (Void) null, loop)
            .thenComposeAsync(ignored -> {
                if (!current.getAsBoolean()) return failed(new CancellationException());
                if (document.styleUnavailable) return failed(new IllegalStateException("Chrome 未提供独立样式表"));
                String selected = preview ? document.previewSheet : document.sheet;
                // With no sheet yet, clearing has nothing to do.
                if (selected == null && css.isEmpty()) return CompletableFuture.completedFuture(null);
                // The first time, two sheets are created to verify that Chrome hands out distinct forced sheets.
                CompletableFuture<String> sheet = selected != null ? CompletableFuture.completedFuture(selected)
                    : !forceSheetVerified
                    ? command("CSS.createStyleSheet", object("frameId", document.frame, "force", true))
                        .thenComposeAsync(first -> command("CSS.createStyleSheet", object("frameId", document.frame, "force", true))
                            .thenApplyAsync(second -> {
                                String firstId = first.optString("styleSheetId");
                                String secondId = second.optString("styleSheetId");
                                // Empty or identical ids mean forced sheets are not separate, and
                                // the document stops styling.
                                if (firstId.isEmpty() || secondId.isEmpty() || firstId.equals(secondId)) {
                                    document.styleUnavailable = true;
                                    throw new IllegalStateException("Chrome 未提供独立样式表，元素隐藏已跳过");
                                }
                                // Verification is instance-wide, so later documents create only
                                // the sheet they need.
                                forceSheetVerified = true;
                                document.sheet = firstId;
                                document.previewSheet = secondId;
                                return preview ? secondId : firstId;
                            }, loop), loop)
                    : command("CSS.createStyleSheet", object("frameId", document.frame, "force", true))
                    .thenApplyAsync(response -> {
                        String value = response.optString("styleSheetId");
                        // A new id equal to the document's other sheet marks styling unavailable.
                        if (value.isEmpty() || value.equals(preview ? document.sheet : document.previewSheet)) {
                            document.styleUnavailable = true;
                            throw new IllegalStateException("Chrome 未提供独立样式表，元素隐藏已跳过");
                        }
                        if (preview) document.previewSheet = value;
                        else document.sheet = value;
                        return value;
                    }, loop);
                return sheet.thenComposeAsync(value -> {
                    // Rechecked after the possibly slow sheet creation.
                    if (!current.getAsBoolean()) return failed(new CancellationException());
                    return command("CSS.setStyleSheetText", object("styleSheetId", value, "text", css))
                        .thenApply(response -> (Void) null);
                }, loop);
            }, loop);
    }

    /**
     * Bumps epoch, drops the plan, cancels and forgets pending requests without replies, ends the
     * picker on this document, and queues clearing both sheets.
     */
    private void invalidate(Document document) {
        document.epoch++;
        document.plan = null;
        for (CompletableFuture<?> request : new ArrayList<>(document.requests.values())) request.cancel(false);
        document.requests.clear();
        if (picking == document) cancelPicker();
        style(document, false, "", () -> true);
        style(document, true, "", () -> true);
    }

    /**
     * dispose is sent only if start was.
     */
    private CompletableFuture<?> retire(Document document) {
        invalidate(document);
        document.active = false;
        return document.booted ? evaluate(document, "dispose()", false) : CompletableFuture.completedFuture(null);
    }

    /**
     * start cancels any running picker and chooses the first booted, allowed document in the root
     * frame, storing the listener and a new permit; other actions go to the current picking
     * document. saving is true only while a save action is being evaluated, which is when receive
     * accepts a save.
     */
    CompletableFuture<JSONObject> picker(String action, String argument, Consumer<JSONObject> listener) {
        Document target = picking;
        if ("start".equals(action)) {
            cancelPicker();
            target = documents.values().stream().filter(document ->
                document.frame.equals(frames.root()) && document.booted && allowed(document)).findFirst().orElse(null);
            if (target == null) return failed(new IllegalStateException("当前页面的元素隐藏入口尚未就绪，或本站已暂停过滤"));
            picking = target;
            pickerListener = listener;
            pickerPermit = new AtomicBoolean(true);
        }
        if (target == null || !current(target)) return failed(new IllegalStateException("元素选择已结束"));
        target.saving = "save".equals(action);
        // A null argument reaches the page as undefined.
        String argumentText = argument == null ? "undefined" : JSONObject.quote(argument);
        Document output = target;
        return evaluate(target, "action(" + JSONObject.quote(action) + "," + argumentText + ")", true)
            .thenApply(value -> value instanceof JSONObject ? (JSONObject) value : new JSONObject())
            .whenCompleteAsync((ignored, error) -> output.saving = false, loop);
    }

    void revokePicker() {
        AtomicBoolean permit = pickerPermit;
        if (permit != null) permit.set(false);
    }

    /**
     * Revokes the permit, tells the listener the picker was cancelled, asks the page to cancel and
     * clears the preview sheet; with no picker only the revoke takes effect.
     */
    void cancelPicker() {
        revokePicker();
        Document target = picking;
        picking = null;
        if (target == null) return;
        target.saving = false;
        if (pickerListener != null) pickerListener.accept(object("state", "cancelled"));
        pickerListener = null;
        evaluate(target, "action(\"cancel\",\"\")", false);
        style(target, true, "", () -> true);
    }

    /**
     * Waits for installation to settle, ignoring its error, then retires documents, waits for
     * their style chains, and removes the script registration and binding. After detach no
     * commands are sent.
     */
    CompletableFuture<Void> close() {
        if (cleanup != null) return cleanup;
        stopped = true;
        enabled = false;
        cancelPicker();
        cleanup = installation.handle((ignored, error) -> (Void) null).thenComposeAsync(ignored -> {
            if (detached) return CompletableFuture.completedFuture(null);
            List<CompletableFuture<?>> pending = new ArrayList<>();
            for (Document document : documents.values()) {
                pending.add(retire(document));
                // This future already includes the clearing writes that retire queued.
                pending.add(document.styles);
            }
            documents.clear();
            if (registration != null) {
                pending.add(ignoreAlreadyRemoved(command("Page.removeScriptToEvaluateOnNewDocument",
                    object("identifier", registration))));
            }
            pending.add(ignoreAlreadyRemoved(command("Runtime.removeBinding", object("name", binding))));
            return CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new));
        }, loop);
        return cleanup;
    }

    /**
     * Swallows errors that CdpErrors classifies as already removed and rethrows the rest as
     * CompletionException.
     */
    private static CompletableFuture<?> ignoreAlreadyRemoved(CompletableFuture<?> operation) {
        return operation.handle((ignored, error) -> {
            if (error != null && !CdpErrors.isAlreadyRemoved(error)) {
                throw error instanceof CompletionException
                    ? (CompletionException) error : new CompletionException(error);
            }
            return null;
        });
    }

    /**
     * The session is gone, so everything is stopped and cleared without commands; command and
     * evaluateSource fail with cancellation from now on.
     */
    void detached() {
        stopped = true;
        detached = true;
        enabled = false;
        revokePicker();
        picking = null;
        pickerListener = null;
        for (Document document : documents.values()) {
            document.active = false;
            document.epoch++;
            for (CompletableFuture<?> request : document.requests.values()) request.cancel(false);
            document.requests.clear();
        }
        documents.clear();
        creating.clear();
    }

    /**
     * Each command has an 8000 ms timeout.
     */
    private CompletableFuture<JSONObject> command(String method, JSONObject params) {
        return detached ? failed(new CancellationException())
            : cdp.commandAsync(session, method, params, 8000L, false);
    }

    private CompletableFuture<Object> evaluate(Document document, String expression, boolean awaitPromise) {
        return evaluateSource(document, pageCall(expression), awaitPromise);
    }

    private String pageCall(String maintenance) {
        // Optional chaining yields undefined instead of throwing when the page global is missing.
        return "globalThis[" + JSONObject.quote(key) + "]?." + maintenance;
    }

    /**
     * Evaluates in the document's unique context with returnByValue; a page exception becomes an
     * IllegalStateException carrying its shortened description.
     */
    private CompletableFuture<Object> evaluateSource(Document document, String expression, boolean awaitPromise) {
        if (detached) return failed(new CancellationException());
        return cdp.commandAsync(session, "Runtime.evaluate", object("expression", expression, "uniqueContextId", document.unique,
                "returnByValue", true, "awaitPromise", awaitPromise), 8000L, false)
            .thenApply(response -> {
                if (response.has("exceptionDetails")) {
                    JSONObject details = response.optJSONObject("exceptionDetails");
                    JSONObject exception = details.optJSONObject("exception");
                    throw new IllegalStateException(exception == null ? "页面操作失败" : shortMessage(exception.optString("description")));
                }
                JSONObject result = response.optJSONObject("result");
                return result == null ? null : result.opt("value");
            });
    }

    /**
     * Alternating key and value arguments; e.g. object("a", 1, "b", 2) gives {"a":1,"b":2}, and an
     * odd count throws, wrapped as IllegalArgumentException.
     */
    static JSONObject object(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) object.put((String) values[index], values[index + 1]);
            return object;
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    private static <T> CompletableFuture<T> failed(Throwable error) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(error);
        return future;
    }

    private static String jsonValue(Object value) {
        // Wraps the value in an array and strips the brackets; e.g. 1 serializes as "[1]" and
        // yields "1".
        String text = new JSONArray().put(value).toString();
        return text.substring(1, text.length() - 1);
    }

    private static String shortMessage(String value) {
        // Caps messages at 300 characters; a null message becomes the cancelled text.
        return value == null ? "操作已取消" : value.substring(0, Math.min(300, value.length()));
    }
}
