/*
 * Bridges userscripts running in browser tabs to MCP clients: it owns the socket and HTTP
 * listeners, keeps their token, socket name and LAN flag in a settings store, and exposes three
 * script tools beside the browser tools. Pages call message() to register or unregister handlers
 * and to deliver reports or return values. Clients reach dispatch(), which lists handlers, starts
 * calls, or reads retained results. A call is stored as a pending entry and pushed to its page
 * through Access.send. It is settled by a later mcpReturn, a timeout posted on the main handler,
 * or a document drop. prune() runs before each page message and client request and discards
 * unauthorized scripts, dead documents and old entries.
 */
package io.github.torvetia;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class ScriptMcp {
    /**
     * Host callbacks keyed by an owner object: whether a script may use MCP in that owner,
     * delivering an event object, cancelling work (null script and call mean everything for the
     * owner), and reporting the owner's URL.
     */
    interface Access { boolean allowed(Object owner, String script); void send(Object owner, JSONObject message); void cancel(Object owner, String script, String call); String url(Object owner); }

    /**
     * Upper bound, in characters of serialized JSON, for call parameters and reported or returned
     * values (262144).
     */
    private static final int RESULT_MAX = 256 * 1024;
    private final Handler main;
    private final Access access;
    private final BrowserMcpBridge browser;
    private final SettingsStore settingsStore;
    private final Runnable onChanged;
    /**
     * Entries whose referent has been collected are purged lazily by unobserve and notifyChanged.
     */
    private final List<WeakReference<Runnable>> observers = new ArrayList<>();
    /**
     * One page context: id is the documentId handed to clients, and scripts maps scriptId to
     * handler name to the stored declaration.
     */
    private static final class Document {
        final String id = UUID.randomUUID().toString();
        final Map<String, Map<String, JSONObject>> scripts = new LinkedHashMap<>();
        final WeakReference<Object> owner;
        Document(Object owner) { this.owner = new WeakReference<>(owner); }
    }
    /**
     * A call (kind "call", pending until settled) or a report (kind "report", never pending); size
     * estimates memory as two bytes per serialized character and feeds the 2 MiB cap in prune.
     */
    private static final class Entry {
        final Document document; final String script; final JSONObject value; boolean pending; int size; long updated = System.currentTimeMillis();
        final ArrayList<Consumer<JSONObject>> waiters = new ArrayList<>(); Runnable expiry;
        Entry(Document document, String script, JSONObject value) { this.document = document; this.script = script; this.value = value; size = value.toString().length() * 2; }
    }
    /**
     * Keyed by Document.id; insertion order is kept but not relied on.
     */
    private final Map<String, Document> documents = new LinkedHashMap<>();
    /**
     * Calls are keyed "c:" plus callId and reports "r:" plus their seq; insertion order makes
     * prune evict the oldest entries first.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    /**
     * sequence is a single counter shared by reports, new calls and settlements, so every seq
     * value is unique and increasing.
     */
    private long sequence; private ScriptMcpServer server; private McpHttpServer httpServer; private volatile ModuleLog moduleLog;
    /**
     * An empty fixedToken or fixedSocketName means no value has been chosen yet; the ensure
     * methods fill them on demand.
     */
    private boolean persistEnabled; private boolean lanEnabled; private String fixedToken = ""; private String fixedSocketName = "";

    interface SettingsStore { McpSettings load(); void save(McpSettings settings); }

    ScriptMcp(Handler main, Access access, BrowserMcpBridge browser, Runnable onChanged) {
        this(main, access, browser, null, onChanged);
    }

    void attachLog(ModuleLog log) { moduleLog = log; }

    ScriptMcp(Handler main, Access access, BrowserMcpBridge browser, SettingsStore settingsStore, Runnable onChanged) {
        this.main = main; this.access = access; this.browser = browser; this.settingsStore = settingsStore; this.onChanged = onChanged;
    }

    /**
     * Without a settings store every persistence call returns early, and without a bridge the
     * browser_ tools and eval switch are absent.
     */
    ScriptMcp(Handler main, Access access) { this(main, access, null, null, null); }

    // Observers are held weakly so they do not keep their owners alive.
    void observe(Runnable observer) {
        if (observer != null) observers.add(new WeakReference<>(observer));
    }

    /**
     * Besides the given observer, this also clears references whose referent is gone.
     */
    void unobserve(Runnable observer) {
        observers.removeIf(ref -> ref.get() == null || ref.get() == observer);
    }

    /**
     * onChanged runs first, then each live observer, from a copy of the list so an observer may
     * unobserve itself; a RuntimeException from one observer does not stop the rest.
     */
    void notifyChanged() {
        McpProtocol.notifyMain(main, () -> {
            if (onChanged != null) onChanged.run();
            observers.removeIf(ref -> ref.get() == null);
            for (WeakReference<Runnable> ref : new ArrayList<>(observers)) {
                Runnable observer = ref.get();
                if (observer != null) {
                    try { observer.run(); } catch (RuntimeException ignored) {}
                }
            }
        });
    }

    /**
     * Turning off goes through stopByUser, so it saves the disabled state and, when not
     * persisting, resets LAN and fixed credentials.
     */
    void setEnabled(boolean enabled) throws Exception { if (enabled) start(); else stopByUser(); }
    java.util.List<BrowserMcpBridge.TabInfo> normalTabs() { return browser == null ? java.util.Collections.emptyList() : browser.normalTabs(); }

    private String ensureFixedToken() { if (fixedToken.isEmpty()) fixedToken = McpSettings.newToken(); return fixedToken; }
    private String ensureFixedSocketName() { if (fixedSocketName.isEmpty()) fixedSocketName = McpSettings.newSocketName(); return fixedSocketName; }
    /**
     * With persistence off this writes the DISABLED settings instead; with it on, it writes the
     * current LAN and eval switches and generates a token or socket name if none exists yet.
     */
    private void persistNow(boolean enabled) {
        if (settingsStore == null) return;
        if (!persistEnabled) { settingsStore.save(McpSettings.DISABLED); return; }
        settingsStore.save(new McpSettings(true, enabled, lanEnabled, evalEnabled(), ensureFixedToken(), ensureFixedSocketName()));
    }

    /**
     * Running means at least one of the two listeners reports running, so a local-only start
     * counts as enabled.
     */
    boolean enabled() { return (server != null && server.running()) || (httpServer != null && httpServer.running()); }
    int clientCount() { int n = server == null ? 0 : server.clientCount(); return n + (httpServer == null ? 0 : httpServer.clientCount()); }
    int httpPort() { return httpServer == null ? 0 : httpServer.port(); }
    boolean persistEnabled() { return persistEnabled; }
    /**
     * On enabling, the running server's token and socket name are adopted so the current client
     * configuration stays valid; otherwise fresh values are generated and saved.
     */
    void setPersistEnabled(boolean persist) {
        if (persistEnabled == persist) return;
        persistEnabled = persist;
        if (persist) {
            if (server != null) { fixedToken = server.token(); fixedSocketName = server.socketName(); }
            else { ensureFixedToken(); ensureFixedSocketName(); }
            persistNow(enabled());
        } else {
            // Turning persistence off forgets the fixed values, so the next start uses new ones.
            fixedToken = ""; fixedSocketName = "";
            if (settingsStore != null) settingsStore.save(McpSettings.DISABLED);
        }
        notifyChanged();
    }
    boolean lanEnabled() { return lanEnabled; }
    /**
     * No-op when unchanged; otherwise the HTTP listener is rebuilt only when both listeners exist,
     * and settings are re-saved only when persisting.
     */
    void setLanEnabled(boolean lan) throws Exception {
        if (lanEnabled == lan) return;
        lanEnabled = lan;
        // Restart the HTTP listener with the same token so it binds to the newly selected interface.
        if (enabled() && server != null && httpServer != null) {
            // The field is cleared before closing, so enabled() and httpPort() do not report the
            // closed listener.
            McpHttpServer old = httpServer; httpServer = null;
            old.close();
            httpServer = new McpHttpServer(main, this::dispatch, server.token(), lanEnabled, this::notifyChanged);
        }
        if (moduleLog != null) {
            if (lan) moduleLog.warn(ModuleLog.Source.MCP, "MCP 局域网监听已开启", "局域网",
                    "监听地址 0.0.0.0（同局域网设备可凭令牌连接）");
            else moduleLog.event(ModuleLog.Source.MCP, "MCP 局域网监听已关闭", "仅本机", "已恢复仅监听 127.0.0.1");
        }
        if (persistEnabled) persistNow(enabled());
        notifyChanged();
    }
    String connection() { return server == null ? "未开启" : server.connection(); }
    String connectionPreview() { return server == null ? "未开启" : server.connectionPreview(); }
    String tokenPreview() { return server == null ? "" : server.tokenPreview(); }
    String httpUrlWithToken() { return httpServer == null ? "" : httpServer.urlWithToken(); }
    String httpConfigJson() { return httpServer == null ? "" : httpServer.configJson(); }
    String httpConfigJsonPreview() { return httpServer == null || server == null ? "未开启" : httpServer.configJsonPreview(server.tokenPreview()); }
    String httpPreview() { return httpServer == null || server == null ? "未开启" : httpServer.previewText(server.tokenPreview()); }
    /**
     * False whenever no browser bridge is attached, regardless of what was last set.
     */
    boolean evalEnabled() { return browser != null && browser.evalEnabled(); }
    void setEvalEnabled(boolean enabled) {
        if (browser != null) browser.setEvalEnabled(enabled);
        if (persistEnabled) persistNow(enabled());
    }
    int totalCalls() { return browser == null ? 0 : browser.totalCalls(); }
    java.util.List<BrowserMcpBridge.ActivityEntry> recentActivity() { return browser == null ? java.util.Collections.emptyList() : browser.recentActivity(); }
    void clearActivity() { if (browser != null) browser.clearActivity(); }

    /**
     * Does nothing unless stored settings exist with persist set; a missing token or socket name
     * is generated and written back before starting, so later restores reuse it.
     */
    void restorePersisted() throws Exception {
        if (settingsStore == null) return;
        McpSettings s = settingsStore.load();
        if (s == null || !s.persist) return;
        persistEnabled = true;
        fixedToken = s.token.isEmpty() ? McpSettings.newToken() : s.token;
        fixedSocketName = s.socketName.isEmpty() ? McpSettings.newSocketName() : s.socketName;
        lanEnabled = s.lanEnabled;
        if (browser != null) browser.setEvalEnabled(s.evalEnabled);
        if (s.token.isEmpty() || s.socketName.isEmpty()) persistNow(s.enabled);
        if (s.enabled) start();
        else notifyChanged();
    }

    /**
     * The new token replaces the fixed one only when persisting and is applied only if the servers
     * are running; running servers are restarted, keeping the fixed socket name when persisting
     * and taking a fresh one otherwise.
     */
    void rotateToken() throws Exception {
        String newToken = McpSettings.newToken();
        if (persistEnabled) { fixedToken = newToken; ensureFixedSocketName(); }
        boolean was = enabled();
        if (was) {
            String newSocket = persistEnabled ? fixedSocketName : McpSettings.newSocketName();
            closeServersOnly();
            startServers(newSocket, newToken);
        }
        if (persistEnabled) persistNow(was);
        notifyChanged();
    }

    /**
     * Both listeners share the socket server's token; if either constructor throws, both are
     * closed and the error is rethrown, so no half-started pair remains.
     */
    private void startServers(String socket, String token) throws Exception {
        try {
            server = new ScriptMcpServer(main, this::dispatch, socket, token, this::notifyChanged);
            httpServer = new McpHttpServer(main, this::dispatch, server.token(), lanEnabled, this::notifyChanged);
        } catch (Throwable t) { closeServersOnly(); throw t; }
    }

    /**
     * Closes HTTP before the socket server and leaves documents, entries and the browser bridge
     * untouched.
     */
    private void closeServersOnly() {
        if (httpServer != null) { httpServer.close(); httpServer = null; }
        if (server != null) { server.close(); server = null; }
    }

    /**
     * Only acts when nothing is running; leftover server objects that are no longer running are
     * closed first.
     */
    void start() throws Exception {
        if (!enabled()) {
            closeServersOnly();
            // Without persistence, null is passed for socket and token instead of fixed values.
            String socket = persistEnabled ? ensureFixedSocketName() : null;
            String token = persistEnabled ? ensureFixedToken() : null;
            startServers(socket, token);
            if (moduleLog != null) {
                moduleLog.foldedInfo(ModuleLog.Source.MCP, "mcp_start", "MCP 服务已开启", "运行中",
                        "监听范围　" + (lanEnabled ? "0.0.0.0（局域网）" : "127.0.0.1（仅本机）") + "\n"
                                + "持久化　" + (persistEnabled ? "固定令牌" : "临时会话"));
            }
            if (persistEnabled) persistNow(true);
            notifyChanged();
        }
    }

    // Starts only the local socket server, without the HTTP listener.
    void startLocalOnly() throws Exception {
        // Unlike start, this neither creates the HTTP listener, writes settings nor logs.
        if (enabled()) return;
        closeServersOnly();
        String socket = persistEnabled ? ensureFixedSocketName() : null;
        String token = persistEnabled ? ensureFixedToken() : null;
        server = new ScriptMcpServer(main, this::dispatch, socket, token, this::notifyChanged);
        notifyChanged();
    }

    /**
     * The disabled state is saved before closing, while the LAN flag and fixed values are still
     * intact.
     */
    void stopByUser() {
        boolean wasUp = enabled();
        if (persistEnabled) persistNow(false);
        // Without persistence the LAN flag and fixed credentials are reset too, so the next start
        // is a fresh temporary session.
        closeInternal(!persistEnabled);
        if (wasUp && moduleLog != null) {
            moduleLog.foldedInfo(ModuleLog.Source.MCP, "mcp_stop", "MCP 服务已关闭", "已停用",
                    "用户手动关闭 MCP 桥接服务");
        }
    }

    /**
     * Shutdown that keeps LAN and fixed credentials, so restorePersisted or start can reuse them.
     */
    void close() { closeInternal(false); }

    private void closeInternal(boolean clearPersist) {
        closeServersOnly();
        if (clearPersist) { lanEnabled = false; fixedToken = ""; fixedSocketName = ""; }
        if (browser != null) browser.close();
        // Dropping every document settles all pending calls as cancelled and releases their
        // waiting clients.
        for (Document document : new ArrayList<>(documents.values())) drop(document, "MCP 已关闭");
        notifyChanged();
    }

    /**
     * Owners are matched by identity, not equals.
     */
    void leave(Object owner) {
        for (Document document : new ArrayList<>(documents.values()))
            if (document.owner.get() == owner) drop(document, "文档已离开");
    }

    /**
     * The page is told to cancel everything for the owner, then every entry of the document is
     * removed; pending calls are first settled as cancelled with the reason as error, so their
     * waiters get an error result.
     */
    private void drop(Document document, String reason) {
        documents.remove(document.id);
        if (document.owner.get() != null) access.cancel(document.owner.get(), null, null);
        for (java.util.Map.Entry<String, Entry> item : new ArrayList<>(entries.entrySet()))
            if (item.getValue().document == document) { settle(item.getValue(), "cancelled", JSONObject.NULL, reason); entries.remove(item.getKey()); }
    }

    /**
     * A script is kept only while its owner is alive and Access still allows it; removed scripts
     * are cancelled in the page, and their pending calls are settled and discarded.
     */
    void prune() {
        for (Document document : new ArrayList<>(documents.values())) {
            Object owner = document.owner.get();
            for (String scriptName : new ArrayList<>(document.scripts.keySet())) {
                if (owner != null && access.allowed(owner, scriptName)) continue;
                document.scripts.remove(scriptName);
                if (owner != null) access.cancel(owner, scriptName, null);
                for (java.util.Map.Entry<String, Entry> item : new ArrayList<>(entries.entrySet()))
                    if (item.getValue().document == document && item.getValue().script.equals(scriptName)) {
                        settle(item.getValue(), "cancelled", JSONObject.NULL, "脚本或标签页授权已失效");
                        entries.remove(item.getKey()); }
            }
            // A document with no remaining scripts, or whose owner was collected, is dropped
            // entirely.
            if (owner == null || document.scripts.isEmpty()) drop(document, "文档或授权已失效");
        }
        // Settled entries are then evicted oldest first when older than five minutes, or while
        // more than 100 entries or 2 MiB remain.
        long now = System.currentTimeMillis(); int bytes = 0; for (Entry entry : entries.values()) bytes += entry.size;
        for (java.util.Map.Entry<String, Entry> item : new ArrayList<>(entries.entrySet())) {
            Entry entry = item.getValue();
            // entries.size() and bytes shrink as entries are removed, so the count cap stops
            // evicting once satisfied; with 103 settled entries, all fresh and small, only the
            // first three go. Pending calls are never evicted here.
            if (!entry.pending && (now - entry.updated > 300000 || entries.size() > 100 || bytes > 2 * 1024 * 1024)) {
                entries.remove(item.getKey()); bytes -= entry.size;
            }
        }
    }

    /**
     * Finds the document for an owner by identity or creates one; at most 128 documents exist at
     * once.
     */
    private Document document(Object owner) {
        for (Document document : documents.values()) if (document.owner.get() == owner) return document;
        if (documents.size() >= 128) throw new IllegalStateException("MCP 文档数量超过上限");
        Document document = new Document(owner); documents.put(document.id, document); return document;
    }

    /**
     * Client requests must name a documentId that is still live; dropped documents make the client
     * refetch script_handlers.
     */
    private Document document(String id) {
        Document document = documents.get(id);
        if (document == null) throw new IllegalArgumentException("文档已失效，请重新获取 script_handlers");
        return document;
    }

    /**
     * Accepts only a non-empty String field of at most max characters; numbers and other types are
     * rejected, and a missing field makes JSONObject.get throw.
     */
    private static String text(JSONObject request, String field, int max) throws Exception {
        Object value = request.get(field);
        String text = value instanceof String ? (String) value : null;
        if (text == null || text.isEmpty() || text.length() > max) throw new IllegalArgumentException("无效的 " + field);
        return text;
    }

    /**
     * Wrapping in a JSONArray lets any value, including a bare string, number or NULL, be
     * serialized; stripping the brackets yields its JSON text, so "a" becomes the quoted string.
     */
    private static String json(Object value) {
        String raw = new JSONArray().put(value == null ? JSONObject.NULL : value).toString();
        return raw.substring(1, raw.length() - 1);
    }

    /**
     * Serializing and reparsing gives a copy detached from the caller's objects, and the length
     * check enforces RESULT_MAX.
     */
    private static Object snapshot(Object value) throws Exception {
        String raw = json(value == null ? JSONObject.NULL : value);
        if (raw.length() > RESULT_MAX) throw new IllegalArgumentException("MCP 结果超过 256k 字符");
        return new JSONTokener(raw).nextValue();
    }

    /**
     * Handles one operation from a script in a page; the script must be allowed and the service
     * running, and the owner's document is created on first use.
     */
    void message(Object owner, String script, String op, JSONObject payload) throws Exception {
        prune();
        if (!enabled() || !access.allowed(owner, script)) throw new IllegalStateException("请在模块设置 → MCP 中开启并授权此标签页，然后刷新网页");
        Document document = document(owner);
        Map<String, JSONObject> current = document.scripts.get(script);
        // Registration merges into a copy of the current handlers, so a repeated name replaces its
        // declaration; the copy is stored only after every limit passes, so a rejected batch
        // changes nothing.
        if (op.equals("mcpRegister")) {
            String registration = text(payload, "registration", 32);
            JSONArray declarations = payload.getJSONArray("handlers");
            if (declarations.length() < 1 || declarations.length() > 32) throw new IllegalArgumentException("每次注册 1–32 个 MCP 处理函数");
            // Each stored declaration keeps only name, registration, description and a reparsed
            // copy of inputSchema.
            Map<String, JSONObject> next = current == null ? new LinkedHashMap<>() : new LinkedHashMap<>(current);
            for (int i = 0; i < declarations.length(); i++) {
                JSONObject declaration = declarations.getJSONObject(i);
                String name = text(declaration, "name", 64);
                if (!name.matches("[A-Za-z0-9_.-]+")) throw new IllegalArgumentException("无效的 MCP 函数名称");
                JSONObject stored = new JSONObject().put("name", name).put("registration", registration);
                if (declaration.has("description")) {
                    Object description = declaration.get("description");
                    if (!(description instanceof String) || ((String) description).length() > 1024) throw new IllegalArgumentException("MCP 描述超过上限");
                    stored.put("description", description);
                }
                if (declaration.has("inputSchema")) {
                    JSONObject schema = declaration.getJSONObject("inputSchema");
                    if (schema.toString().length() > 16384) throw new IllegalArgumentException("MCP schema 超过 16k 字符");
                    stored.put("inputSchema", new JSONObject(schema.toString()));
                }
                next.put(name, stored);
            }
            // The per-script cap of 32 applies after merging, so a batch that is valid alone can
            // still fail.
            if (next.size() > 32) throw new IllegalArgumentException("每脚本最多 32 个 MCP 函数");
            // The 512k-character budget covers all documents, counting the new map in place of
            // this script's old one.
            int total = 0;
            for (Document doc : documents.values()) for (java.util.Map.Entry<String, Map<String, JSONObject>> domain : doc.scripts.entrySet()) {
                if (doc == document && domain.getKey().equals(script)) continue;
                for (JSONObject handler : domain.getValue().values()) total += handler.toString().length();
            }
            for (JSONObject handler : next.values()) total += handler.toString().length();
            if (total > 512 * 1024) throw new IllegalArgumentException("MCP 注册信息总量超过 512k 字符");
            document.scripts.put(script, next);
        } else if (op.equals("mcpUnregister")) {
            // A handler is removed only when its stored registration equals the given one; unknown
            // names are ignored.
            String registration = text(payload, "registration", 32);
            JSONArray names = payload.getJSONArray("names");
            if (names.length() > 32) throw new IllegalArgumentException("过多的 MCP 函数名称");
            if (current != null) for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i); JSONObject handler = current.get(name);
                if (handler != null && registration.equals(handler.optString("registration"))) current.remove(name);
            }
        } else if (op.equals("mcpReport") || op.equals("mcpReturn")) {
            // The value is validated and copied before the callId is checked, so an oversized
            // value fails even for a stale call.
            Object result = snapshot(payload.opt("value"));
            String error = payload.optString("error", "");
            if (error.length() > 4096) throw new IllegalArgumentException("MCP 错误超过 4096 字符");
            // A given callId must name a live call entry for this document and script; an empty
            // callId means no call.
            String inbound = payload.optString("callId"); Entry outbound = inbound.isEmpty() ? null : entries.get("c:" + inbound);
            if (!inbound.isEmpty() && (outbound == null || outbound.document != document || !outbound.script.equals(script)))
                throw new IllegalArgumentException("MCP 调用已过期或不属于此脚本");
            if (op.equals("mcpReturn")) {
                if (outbound == null) throw new IllegalArgumentException("MCP 返回缺少调用 ID");
                // A return arriving after settlement, such as after a timeout, is accepted but
                // ignored; a non-empty error makes it rejected.
                if (outbound.pending) settle(outbound, error.isEmpty() ? "fulfilled" : "rejected", result, error);
            } else {
                // An empty handler map for the script keeps prune from dropping the document when
                // it only reports.
                if (current == null) document.scripts.put(script, new LinkedHashMap<>());
                JSONObject report = new JSONObject().put("kind", "report").put("scriptId", script).put("documentId", document.id)
                        .put("value", result).put("seq", ++sequence).put("createdAt", System.currentTimeMillis());
                if (!inbound.isEmpty()) report.put("callId", inbound);
                if (!error.isEmpty()) report.put("error", error);
                // Reports are stored after the sequence increment, so the key matches the report's
                // seq; prune right after enforces the entry caps.
                entries.put("r:" + sequence, new Entry(document, script, report));
                prune();
            }
        } else throw new IllegalArgumentException("未知的 MCP 操作");
    }

    /**
     * Wraps a value as an MCP tool result with one text item holding its JSON and the isError
     * flag.
     */
    private static JSONObject tool(Object value, boolean error) {
        try { return new JSONObject().put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", json(value)))).put("isError", error); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void settle(Entry entry, String status, Object value, String error) {
        // Runs at most once per entry; later calls to settle are ignored.
        if (!entry.pending) return;
        entry.pending = false; entry.updated = System.currentTimeMillis();
        // The page is told to cancel this call; the expiry callback is removed, so a timeout
        // cannot fire after another outcome.
        if (entry.document.owner.get() != null) access.cancel(entry.document.owner.get(), entry.script, entry.value.optString("callId"));
        if (entry.expiry != null) main.removeCallbacks(entry.expiry);
        try {
            entry.value.put("status", status).put("value", value).put("seq", ++sequence).put("finishedAt", entry.updated);
            if (!error.isEmpty()) entry.value.put("error", error);
            // The size is recomputed, because the added status, value and error change what prune
            // counts.
            entry.size = entry.value.toString().length() * 2;
            JSONObject result = tool(entry.value, !error.isEmpty());
            for (Consumer<JSONObject> waiter : entry.waiters) waiter.accept(result);
            entry.waiters.clear();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Starts a handler call, or joins or replays an earlier call with the same callId; done
     * receives the result when the call settles.
     */
    private void call(JSONObject request, Consumer<JSONObject> done) throws Exception {
        Document document = document(text(request, "documentId", 64));
        String scriptId = text(request, "scriptId", 128), handler = text(request, "handler", 64);
        Map<String, JSONObject> domain = document.scripts.get(scriptId); JSONObject function = domain == null ? null : domain.get(handler);
        if (function == null || !access.allowed(document.owner.get(), scriptId)) throw new IllegalArgumentException("MCP 处理函数或授权已失效");
        // Parameters are copied and size-checked before the callId lookup, so the comparison with
        // a stored call uses the same canonical JSON.
        Object parameters = snapshot(request.opt("params"));
        // Without a callId a random UUID is used, so such calls are never deduplicated.
        String call = request.has("callId") ? text(request, "callId", 128) : UUID.randomUUID().toString();
        Entry entry = entries.get("c:" + call);
        if (entry != null) {
            // A reused callId is only accepted for an identical call; it then replays or awaits the same result.
            if (entry.document != document || !entry.script.equals(scriptId) || !handler.equals(entry.value.optString("handler"))
                    || !json(parameters).equals(json(entry.value.opt("params")))) throw new IllegalArgumentException("callId 已被其他调用使用");
            // A finished call replays its stored result at once; any status other than fulfilled
            // is reported as an error.
            if (!entry.pending) { done.accept(tool(entry.value, !"fulfilled".equals(entry.value.optString("status")))); return; }
            // At most eight clients may wait on one pending call; its first waiter is added when
            // the call starts.
            if (entry.waiters.size() >= 8) throw new IllegalStateException("MCP 调用等待数量超过上限");
            entry.waiters.add(done); return;
        }
        // At most 32 calls may be pending at once, across all documents.
        if (entries.values().stream().filter(item -> item.pending).count() >= 32) throw new IllegalStateException("MCP 调用数量超过上限");
        // Default 10000 ms; values outside 1 to 25000 are rejected rather than clamped.
        int timeout = request.optInt("timeoutMs", 10000);
        if (timeout < 1 || timeout > 25000) throw new IllegalArgumentException("MCP 超时范围为 1–25000 ms");
        // Drop earlier reports carrying this call ID before starting the new call.
        entries.values().removeIf(item -> "report".equals(item.value.optString("kind")) && call.equals(item.value.optString("callId")));
        // The call's seq is taken before the entry exists; settlement later assigns a newer seq.
        long seq = ++sequence;
        JSONObject call0 = new JSONObject().put("kind", "call").put("callId", call).put("documentId", document.id)
                .put("scriptId", scriptId).put("handler", handler).put("params", parameters).put("status", "pending")
                .put("startedAt", System.currentTimeMillis()).put("seq", seq);
        // pending is set before storing, so prune cannot evict the entry while it waits.
        Entry added = new Entry(document, scriptId, call0); added.pending = true; added.waiters.add(done);
        // A timeout only settles the entry; the page still gets a cancel through settle, but work
        // already running there is not stopped.
        added.expiry = () -> settle(added, "timed_out", JSONObject.NULL, "MCP 调用超时；正在执行的脚本无法强制撤销");
        // The expiry is posted on the main handler, where settle and entry state are handled.
        entries.put("c:" + call, added); main.postDelayed(added.expiry, timeout);
        // The page receives the registration value with the call, so the handler registered under
        // it can be matched.
        access.send(document.owner.get(), new JSONObject().put("event", "mcpCall").put("script", scriptId).put("handler", handler)
                .put("registration", function.getString("registration")).put("callId", call).put("sequence", seq).put("params", parameters));
    }

    /**
     * Handles one MCP request; every failure, including a disabled service, reaches done as an
     * error tool result, and only the script tools are recorded in the activity log.
     */
    void dispatch(String method, JSONObject request, Consumer<JSONObject> done) {
        try {
            // Pruning first means listings, calls and results never include revoked scripts or
            // stale entries.
            prune();
            if (!enabled()) throw new IllegalStateException("MCP 已关闭");
            if (method.equals("tools/list")) { JSONObject r = new JSONObject().put("tools", tools()); done.accept(r); return; }
            if (!method.equals("tools/call")) throw new IllegalArgumentException("不支持的 MCP 方法");
            String name = request.getString("name");
            JSONObject arguments = request.optJSONObject("arguments"); if (arguments == null) arguments = new JSONObject();
            // browser_ tools go to the bridge untouched; without a bridge such names fall through
            // to the unknown-tool error.
            if (name.startsWith("browser_") && browser != null) { browser.call(name, arguments, done); return; }
            long t0 = System.currentTimeMillis();
            // Activity label: the handler if given, else the documentId, else the tool name.
            String label = arguments.optString("handler", arguments.optString("documentId", name));
            // Requests that throw skip this wrapper, so failed requests are answered but not
            // recorded.
            Consumer<JSONObject> recorded = result -> {
                if (browser != null) browser.recordActivity(name, label, !result.optBoolean("isError", false), t0);
                done.accept(result);
            };
            if (name.equals("script_handlers")) {
                JSONArray scripts = new JSONArray();
                for (Document document : documents.values()) for (java.util.Map.Entry<String, Map<String, JSONObject>> script : document.scripts.entrySet()) {
                    JSONArray handlers = new JSONArray();
                    for (JSONObject handler : script.getValue().values()) {
                        // Each declaration is copied and its registration removed, so clients
                        // never see the registration value.
                        JSONObject public0 = new JSONObject(handler.toString());
                        public0.remove("registration");
                        handlers.put(public0);
                    }
                    scripts.put(new JSONObject().put("documentId", document.id).put("scriptId", script.getKey()).put("url", access.url(document.owner.get())).put("handlers", handlers));
                }
                JSONObject r = tool(new JSONObject().put("scripts", scripts), false); recorded.accept(r); return;
            }
            if (name.equals("script_call")) { call(arguments, recorded); return; }
            if (!name.equals("script_results")) throw new IllegalArgumentException("未知的 MCP 工具");
            // Results are listed in insertion order and include pending calls with status pending.
            Document document = document(text(arguments, "documentId", 64));
            JSONArray results = new JSONArray(); for (Entry entry : entries.values()) if (entry.document == document) results.put(entry.value);
            JSONObject r = tool(new JSONObject().put("results", results), false); recorded.accept(r);
        } catch (Exception e) { done.accept(tool(e.getMessage() == null ? "MCP 操作失败" : e.getMessage(), true)); }
    }

    /**
     * Browser tools come first when a bridge exists, followed by the three script tools.
     */
    private JSONArray tools() throws Exception {
        JSONArray tools = browser != null ? BrowserMcpBridge.tools() : new JSONArray();
        JSONObject str = new JSONObject().put("type", "string");
        // params has an empty schema, so any JSON value is accepted; timeoutMs carries the same 1
        // to 25000 range that call enforces.
        JSONObject callSchema = new JSONObject().put("documentId", str).put("scriptId", str).put("handler", str)
                .put("params", new JSONObject()).put("callId", str).put("timeoutMs", new JSONObject().put("type", "integer").put("minimum", 1).put("maximum", 25000));
        tools.put(definition("script_handlers", "List handlers from authorized normal Chrome tabs", new JSONObject(), new JSONArray()))
                .put(definition("script_call", "Call a registered userscript handler. Reuse callId to deduplicate retries. The handler may change the page.", callSchema, new JSONArray().put("documentId").put("scriptId").put("handler")))
                .put(definition("script_results", "Read retained results and reports (up to 5 minutes)", new JSONObject().put("documentId", str), new JSONArray().put("documentId")));
        return tools;
    }
    /**
     * Delegates to McpProtocol.toolDefinition, passing the property map and the list of required
     * names.
     */
    private static JSONObject definition(String name, String description, JSONObject schema, JSONArray required) throws Exception {
        return McpProtocol.toolDefinition(name, description, schema, required);
    }
}
