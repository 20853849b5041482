/*
 * Runs cookie reads and writes for one browser tab over the Chrome DevTools local socket, using a
 * background pool, and reports each result on the main looper. The public entry points must be
 * called on the main thread. Each one goes through start, which checks the limits, resolves the
 * tab id, arms a timeout and submits an Operation that receives a Pending job. The Pending owns
 * the socket, the message id sequence and the done flag. Completion, timeout and external
 * cancellation all pass through Pending.cancel, so the callback runs at most once and the pending
 * count drops once. The static helpers filter raw DevTools cookie JSON.
 */
package io.github.torvetia;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScriptCookies {
    /**
     * On success cookies holds the operation's result (null for writes and deletes) and error is
     * null; on failure or timeout cookies is null and error is a non-empty message.
     */
    interface Callback { void complete(JSONArray cookies, String error); }
    /**
     * Runs on the main looper through Pending.authorize; a thrown exception aborts the operation,
     * and its message reaches the callback only for IOException, IllegalArgumentException or
     * IllegalStateException.
     */
    interface Guard { void check() throws Exception; }
    /**
     * Deadline from start to callback, so it includes time spent queued behind other jobs; when it
     * fires, the job is cancelled and its worker is interrupted.
     */
    private static final int API_TIMEOUT_MS = 10_000;
    /**
     * Cap on jobs counted by pending; the count rises in start and falls only in Pending.cancel.
     */
    private static final int MAX_PENDING = 8;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Two threads, so at most two jobs talk to DevTools at once and further submissions wait in
     * the executor queue.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(
            2, ReloadWorkers.named("Script-cookies"));
    private int pending;

    /**
     * shutdownNow interrupts running workers and discards queued jobs; clearing the handler drops
     * timeouts and finish posts already queued on the main looper.
     */
    void close() {
        workers.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Accepts null and swallows every IOException, so cleanup paths can call it whatever state the
     * socket is in.
     */
    private static void close(LocalSocket socket) {
        if (socket == null) return;
        // 先关闭输入输出以唤醒阻塞的读写线程，再释放 socket。
        try { socket.shutdownInput(); } catch (IOException ignored) {}
        try { socket.shutdownOutput(); } catch (IOException ignored) {}
        try { socket.close(); } catch (IOException ignored) {}
    }

    /**
     * Delivers the raw DevTools cookie objects from fetch without filtering, and consults no
     * Guard.
     */
    Runnable list(Object source, ScriptCookieQuery query, Callback callback)
            throws Exception {
        return start(source, callback, (job, tabId) -> job.fetch(tabId, query));
    }

    /**
     * Same as the full overload without script scoping or a URL policy, so deletes are limited
     * only by the URL match and HttpOnly permission.
     */
    Runnable mutate(Object source, ScriptCookieMutation mutation, Guard guard,
                    Callback callback) throws Exception {
        return mutate(source, mutation, null, null, guard, callback);
    }

    /**
     * Any method other than "set" takes the delete path, whose targets come from deletionTargets
     * scoped by the script and the URL policy.
     */
    Runnable mutate(Object source, ScriptCookieMutation mutation, UserScript script,
                    Predicate<String> actualUrlPolicy, Guard guard,
                    Callback callback) throws Exception {
        return start(source, callback, (job, tabId) -> {
            DevToolsWire wire = job.page(tabId);
            if ("set".equals(mutation.method)) {
                // Without HttpOnly permission a set must not overwrite an existing unpartitioned
                // HttpOnly cookie with the same name, the same domain ignoring case, and the same
                // path. For example, setting sid for ".example.com" and "/" is refused if an
                // HttpOnly sid exists for ".EXAMPLE.com" and "/".
                if (!mutation.allowHttpOnly) {
                    JSONArray cookies = job.command(wire, "Network.getCookies",
                            new JSONObject().put("urls", new JSONArray()
                                    .put(mutation.url.toASCIIString()))).getJSONArray("cookies");
                    String domain = String.valueOf(mutation.parameters.get("domain"));
                    String path = String.valueOf(mutation.parameters.get("path"));
                    for (int i = 0; i < cookies.length(); i++) {
                        JSONObject cookie = cookies.getJSONObject(i);
                        if (cookie.optBoolean("httpOnly")
                                && !cookie.has("partitionKey")
                                && !cookie.optBoolean("partitionKeyOpaque")
                                && mutation.name.equals(cookie.optString("name"))
                                && domain.equalsIgnoreCase(
                                cookie.optString("domain"))
                                && path.equals(cookie.optString("path"))) {
                            throw new IOException("请先在全局和脚本设置中允许访问 HttpOnly Cookie");
                        }
                    }
                }
                // The Guard is checked after the lookup and just before the write, so permission
                // withdrawn during the read still blocks the write.
                job.authorize(guard);
                if (!job.command(wire, "Network.setCookie",
                        new JSONObject(mutation.parameters)).getBoolean("success")) {
                    throw new IOException("Chrome 拒绝设置 Cookie");
                }
                return null;
            }
            // Reads only the cookies Chrome sends for the mutation URL, then narrows them to the
            // named, visible, in-scope ones.
            JSONArray targets = deletionTargets(job.command(wire, "Network.getCookies",
                    new JSONObject().put("urls", new JSONArray()
                            .put(mutation.url.toASCIIString())))
                    .getJSONArray("cookies"), mutation, script, actualUrlPolicy,
                    mutation.allowHttpOnly);
            // This check covers the first target; each later delete gets its own check at the loop
            // head, so three targets mean three Guard calls.
            job.authorize(guard);
            for (int i = 0; i < targets.length(); i++) {
                JSONObject cookie = targets.getJSONObject(i);
                if (i > 0) job.authorize(guard);
                // One command per distinct domain and path pair, because deletionTargets already
                // dropped duplicates of that pair.
                job.command(wire, "Network.deleteCookies", new JSONObject()
                        .put("name", mutation.name)
                        .put("domain", cookie.getString("domain"))
                        .put("path", cookie.getString("path")));
            }
            return null;
        });
    }

    /**
     * The Guard runs before and after the read, so permission withdrawn while the command is in
     * flight turns the result into an error.
     */
    Runnable networkRead(Object source, String url, Guard guard,
                         Callback callback) throws Exception {
        return start(source, callback, (job, tabId) -> {
            DevToolsWire wire = job.page(tabId);
            job.authorize(guard);
            JSONArray cookies = job.command(wire, "Network.getCookies",
                    new JSONObject().put("urls", new JSONArray().put(url)))
                    .getJSONArray("cookies");
            job.authorize(guard);
            return cookies;
        });
    }

    /**
     * Saves response cookies for url, one setCookie each, with the Guard checked before every
     * cookie. For plain http URLs, a cookie is skipped when it would shadow an unexpired
     * unpartitioned Secure cookie from the same browser context.
     */
    Runnable networkSave(Object source, String url,
                         List<Map<String, Object>> cookies, Guard guard,
                         Callback callback) throws Exception {
        return start(source, callback, (job, tabId) -> {
            DevToolsWire wire = job.page(tabId);
            job.authorize(guard);
            JSONArray existing = null;
            // HTTP 响应需要先取出现有 Cookie，用于检查是否会覆盖仍有效的 Secure Cookie。
            if (URI.create(url).getScheme().equalsIgnoreCase("http")) {
                existing = job.allCookies(wire);
                // allCookies leaves the job on the browser endpoint, so the page connection is
                // rebuilt before any setCookie is sent.
                job.disconnect();
                wire = job.upgradePage(tabId);
            }
            for (Map<String, Object> cookie : cookies) {
                job.authorize(guard);
                if (existing != null) {
                    boolean shielded = false;
                    for (int i = 0; i < existing.length(); i++) {
                        JSONObject old = existing.getJSONObject(i);
                        // expires is in seconds while currentTimeMillis is in milliseconds, hence
                        // the division by 1000.0; session cookies count as live whatever expires
                        // holds.
                        if (!old.has("partitionKey")
                                && !old.optBoolean("partitionKeyOpaque")
                                && old.getBoolean("secure")
                                && (old.getBoolean("session")
                                || old.getDouble("expires")
                                > System.currentTimeMillis() / 1000.0) && ScriptRequestCookies.shadowsSecure(
                                cookie, old.getString("name"),
                                old.getString("domain"), old.getString("path"))) {
                            shielded = true;
                            break;
                        }
                    }
                    // A shielded cookie is dropped without error, and the remaining cookies are
                    // still saved.
                    if (shielded) continue;
                }
                // The first rejection aborts the loop, and cookies saved before it remain set.
                if (!job.command(wire, "Network.setCookie", new JSONObject(cookie))
                        .getBoolean("success")) {
                    throw new IOException("Chrome 拒绝保存响应 Cookie");
                }
            }
            return null;
        });
    }

    /** 复用网络层匹配，保留分区和属性信息。 */
    static String networkHeader(JSONArray cookies, String url, String referer)
            throws Exception {
        // A cookie counts as partitioned if it has a partitionKey or an opaque partition flag. A
        // missing required field throws a JSONException, and the header is computed against the
        // current time.
        List<ScriptRequestCookies.Stored> stored = new ArrayList<>();
        for (int i = 0; i < cookies.length(); i++) {
            JSONObject item = cookies.getJSONObject(i);
            stored.add(new ScriptRequestCookies.Stored(item.getString("name"),
                    item.getString("value"), item.getString("domain"),
                    item.getString("path"), item.optString("sameSite"),
                    item.getBoolean("secure"), item.getBoolean("session"),
                    item.has("partitionKey") || item.optBoolean("partitionKeyOpaque"),
                    item.getDouble("expires")));
        }
        return ScriptRequestCookies.header(stored, url, referer,
                System.currentTimeMillis());
    }

    /**
     * No script scope or URL policy, and HttpOnly cookies are never included.
     */
    static JSONArray deletionTargets(JSONArray cookies, ScriptCookieMutation mutation)
            throws Exception {
        return deletionTargets(cookies, mutation, null, null, false);
    }

    /**
     * Keeps the unpartitioned cookies named by the mutation that Chrome would send to its URL and
     * that the script may reach, deduplicated by domain and path, up to 512.
     */
    static JSONArray deletionTargets(JSONArray cookies, ScriptCookieMutation mutation,
                                     UserScript script, Predicate<String> actualUrlPolicy,
                                     boolean includeHttpOnly) throws Exception {
        JSONArray targets = new JSONArray();
        Set<String> seen = new HashSet<>();
        // Lowercased because stored domains are lowercased before comparison, which makes the
        // domain match case-insensitive.
        String host = mutation.url.getHost().toLowerCase(Locale.ROOT);
        String requestPath = mutation.url.getRawPath();
        if (requestPath == null || requestPath.isEmpty()) requestPath = "/";
        for (int i = 0; i < cookies.length(); i++) {
            JSONObject cookie = cookies.getJSONObject(i);
            if (!mutation.name.equals(cookie.getString("name"))
                    || cookie.has("partitionKey")
                    || cookie.optBoolean("partitionKeyOpaque")) continue;
            // 未允许 HttpOnly 时只删除脚本可见的 Cookie。
            if (cookie.optBoolean("httpOnly") && !includeHttpOnly) continue;
            String domain = cookie.getString("domain");
            String path = cookie.getString("path");
            boolean domainCookie = domain.startsWith(".");
            String normalized = (domainCookie ? domain.substring(1) : domain)
                    .toLowerCase(Locale.ROOT);
            // Skips malformed entries whose path is empty or relative, or whose domain is empty
            // after the dot is removed.
            if (path.isEmpty() || !path.startsWith("/") || normalized.isEmpty()) continue;
            // 域 Cookie 按后缀匹配，主机 Cookie 必须与主机名完全一致。
            if (domainCookie ? !ScriptCookieQuery.suffix(host, normalized)
                    : !host.equals(normalized)) continue;
            if (!ScriptCookieQuery.pathMatches(requestPath, path)) continue;
            // 跳过非 HTTPS 地址下的 Secure Cookie 和已过期的 Cookie。
            boolean sessionCookie = cookie.getBoolean("session");
            // Parsed as (Secure and the scheme is not https) or (persistent and already expired).
            if (cookie.getBoolean("secure")
                    && !"https".equalsIgnoreCase(mutation.url.getScheme())
                    || (!sessionCookie && cookie.getDouble("expires")
                    <= System.currentTimeMillis() / 1000.0)) {
                continue;
            }
            if (script != null) {
                String cookiePath = (cookie.getBoolean("secure") ? "https" :
                        mutation.url.getScheme().toLowerCase(Locale.ROOT))
                        + "://" + normalized
                        + (mutation.url.getPort() == -1 || domainCookie ? "" :
                        ":" + mutation.url.getPort()) + path;
                if (!script.matches(cookiePath)
                        || actualUrlPolicy != null && !actualUrlPolicy.test(cookiePath)) {
                    continue;
                }
            }
            // The key uses the raw domain, so ".a.test" and "a.test" stay separate targets; the
            // NUL separator keeps the two parts from running together.
            if (seen.add(domain + '\0' + path)) targets.put(cookie);
        }
        // The limit applies after collection; its IllegalArgumentException message reaches the
        // callback.
        if (targets.length() > 512) throw new IllegalArgumentException("待删除的 Cookie 过多，请缩小 URL 范围");
        return targets;
    }
    private interface Operation {
        /**
         * Runs on a worker thread; the returned array is passed to the callback unchanged.
         */
        JSONArray run(Pending pending, int tabId) throws Exception;
    }

    private Runnable start(Object source, Callback callback,
                           Operation operation) throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Cookie 操作必须在主线程");
        }
        // The checks come before pending++ so that a refused call leaves the count untouched.
        if (pending >= MAX_PENDING) throw new IllegalStateException("Cookie 操作过多，请稍后重试");
        if (source == null || ChromeHost.incognito(source)) {
            throw new IllegalStateException("无痕 Cookie 暂不支持");
        }
        Object tab = ScriptBrowser.findTab(source);
        int tabId = ChromeHost.tabId(tab);
        if (tabId < 0) throw new IllegalStateException("来源标签页不可用");
        Pending job = new Pending(callback);
        pending++;
        // Armed before submission, so the deadline covers time spent waiting in the queue.
        main.postDelayed(job.timeout, API_TIMEOUT_MS);
        try {
            job.task = workers.submit(() -> {
                JSONArray result = null;
                String error = null;
                try {
                    // Exceptions are mapped to messages: only IOException,
                    // IllegalArgumentException and IllegalStateException keep their own message,
                    // so a JSONException, a timeout or an interrupt gets the generic text.
                    result = operation.run(job, tabId);
                } catch (Exception exception) {
                    error = exception instanceof IOException
                            || exception instanceof IllegalArgumentException
                            || exception instanceof IllegalStateException
                                                                 ? exception.getMessage()
                                                                 : "Chrome Cookie 操作未完成";
                    if (error == null || error.isEmpty()) error = "Chrome Cookie 操作未完成";
                } finally {
                    // The socket is released on the worker whatever the outcome, before the result
                    // is handed to the main looper.
                    job.disconnect();
                }
                JSONArray finalResult = result;
                String finalError = error;
                // If the timeout or a cancel already won, finish sees cancel return false and
                // drops this result.
                main.post(() -> job.finish(finalResult, finalError));
            });
        } catch (RuntimeException exception) {
            // If submission fails, for example after close, cancel undoes pending++ and the
            // timeout before rethrowing.
            job.cancel();
            throw exception;
        }
        // The returned Runnable cancels silently: it never calls the callback.
        return job::cancel;
    }

    /**
     * Converts DevTools cookies accepted by query.includes into objects with lowercase sameSite
     * names and hostOnly taken from the leading dot. It fails rather than truncating once 512
     * entries or 128 KiB of UTF-8 JSON would be exceeded.
     */
    static JSONArray select(JSONArray cookies, UserScript script, ScriptCookieQuery query,
                            boolean includeHttpOnly) throws Exception {
        JSONArray result = new JSONArray();
        // Taken once so every cookie is judged against the same instant.
        long now = System.currentTimeMillis();
        if (cookies == null) throw new IllegalStateException("Chrome 未返回 Cookie 数据");
        int resultBytes = 0;
        for (int i = 0; i < cookies.length(); i++) {
            JSONObject cookie = cookies.getJSONObject(i);
            String name = cookie.getString("name");
            String domain = cookie.getString("domain");
            String path = cookie.getString("path");
            boolean secure = cookie.getBoolean("secure");
            boolean httpOnly = cookie.getBoolean("httpOnly");
            boolean session = cookie.getBoolean("session");
            double expires = cookie.getDouble("expires");
            boolean partitioned = cookie.has("partitionKey")
                    || cookie.optBoolean("partitionKeyOpaque");
            if (!query.includes(script, name, domain, path, secure, httpOnly,
                    expires, session, partitioned, includeHttpOnly, now)) continue;
            JSONObject converted = new JSONObject().put("name", name)
                    .put("value", cookie.getString("value")).put("domain", domain)
                    .put("path", path).put("secure", secure).put("httpOnly", httpOnly)
                    .put("hostOnly", !domain.startsWith(".")).put("session", session)
                    .put("storeId", "0").put("sameSite", switch
                            (cookie.optString("sameSite")) {
                        case "Strict" -> "strict";
                        case "Lax" -> "lax";
                        case "None" -> "no_restriction";
                        default -> "unspecified";
                    });
            // Session cookies carry no expirationDate.
            if (!session) converted.put("expirationDate", expires);
            int bytes = converted.toString().getBytes(StandardCharsets.UTF_8).length;
            // Checked before adding, so the 513th entry throws instead of being appended.
            if (result.length() >= 512 || resultBytes + bytes > 128 * 1024) {
                throw new IllegalArgumentException("Cookie 结果过多，请缩小查询范围");
            }
            resultBytes += bytes;
            result.put(converted);
        }
        return result;
    }

    /** 单次 Cookie 操作的调试连接和生命周期。 */
    private final class Pending {
        final Callback callback;
        /**
         * Adds a note when a setCookie or deleteCookies was already sent, since Chrome may have
         * applied it before the deadline.
         */
        final Runnable timeout = () -> finish(null, "Cookie 操作超时" + (this.mutationSent ? "；写入或删除可能已生效" : ""));
        /**
         * Assigned by start after submission; cancel interrupts it through cancel(true).
         */
        Future<?> task;
        LocalSocket socket;
        /**
         * Remembered after the first successful connect, so later reconnects in this job go
         * straight to the same socket.
         */
        String socketName;
        /**
         * Per-job message ids starting at 1, used to pick the matching reply.
         */
        int sequence;
        /**
         * Written on the worker thread and read by the timeout on the main thread.
         */
        volatile boolean mutationSent;
        /**
         * Guarded by this object's monitor; once set, attach refuses sockets and checkActive
         * throws.
         */
        boolean done;

        Pending(Callback callback) {
            this.callback = callback;
        }

        /**
         * Closes a socket created after cancellation, so it never ends up stored in a finished
         * job.
         */
        boolean attach(LocalSocket next) {
            synchronized (this) {
                if (done) {
                    close(next);
                    return false;
                }
                socket = next;
                return true;
            }
        }

        /**
         * Idempotent: a second call finds socket already null.
         */
        synchronized void disconnect() {
            close(socket);
            socket = null;
        }

        /**
         * The single transition to done: only the first caller gets true, and only that call
         * decrements pending, drops the timeout, closes the socket and interrupts the worker.
         */
        boolean cancel() {
            synchronized (this) {
                if (done) return false;
                done = true;
                pending--;
                main.removeCallbacks(timeout);
                disconnect();
                Future<?> current = task;
                if (current != null) current.cancel(true);
                return true;
            }
        }

        /**
         * The callback runs only if this call made the transition, which makes timeout and
         * completion mutually exclusive.
         */
        void finish(JSONArray cookies, String error) {
            if (!cancel()) return;
            callback.complete(cookies, error);
        }

        /**
         * Tries the pid-specific abstract socket name first, then the generic one. The peer must
         * have this process's pid and uid; a mismatch or any connect error closes the candidate
         * and moves on to the next name. A job that is already done fails at once.
         */
        DevToolsWire connect() throws IOException {
            String[] names = socketName == null
                    ? new String[]{"chrome_devtools_remote_" + android.os.Process.myPid(), "chrome_devtools_remote"}
                    : new String[]{socketName};
            for (String name : names) {
                LocalSocket next = new LocalSocket();
                if (!attach(next)) throw new IOException("Cookie 操作已取消");
                try {
                    next.connect(new LocalSocketAddress(name,
                            LocalSocketAddress.Namespace.ABSTRACT));
                    next.setSoTimeout(5000);
                    Credentials credentials = next.getPeerCredentials();
                    if (credentials.getPid() != android.os.Process.myPid()
                            || credentials.getUid() != android.os.Process.myUid()) {
                        throw new IOException("Cookie 调试服务不属于当前 Chrome 进程");
                    }
                    socketName = name;
                    return new DevToolsWire(
                            new BufferedInputStream(next.getInputStream()),
                            next.getOutputStream());
                } catch (IOException ignored) {
                    disconnect();
                }
            }
            throw new IOException("Chrome 本地 Cookie 调试服务不可用");
        }

        /**
         * Uses a first connection to list targets and find the page whose id is the tab id, then
         * drops it and opens a fresh connection upgraded to that page.
         */
        DevToolsWire page(int tabId) throws Exception {
            JSONArray targets = new JSONArray(connect().targets());
            for (int i = 0; i < targets.length(); i++) {
                JSONObject target = targets.getJSONObject(i);
                if (String.valueOf(tabId).equals(target.optString("id"))
                        && "page".equals(target.optString("type"))) {
                    // 页面级命令必须使用页面 WebSocket。
                    disconnect();
                    return upgradePage(tabId);
                }
            }
            throw new IOException("当前标签页的 Cookie 调试入口不可用");
        }

        /**
         * Callers disconnect first, because attach replaces the socket field without closing the
         * previous socket.
         */
        DevToolsWire upgradePage(int tabId) throws IOException {
            DevToolsWire wire = connect();
            wire.upgrade("/devtools/page/" + tabId);
            return wire;
        }

        /**
         * With domainOnly every cookie in the tab's browser context is returned; otherwise only
         * those Chrome sends for the query URL.
         */
        JSONArray fetch(int tabId, ScriptCookieQuery query) throws Exception {
            DevToolsWire wire = page(tabId);
            if (!query.domainOnly) {
                return command(wire, "Network.getCookies",
                        new JSONObject().put("urls", new JSONArray()
                                .put(query.url.toASCIIString())))
                        .getJSONArray("cookies");
            }
            return allCookies(wire);
        }

        /** 读取当前标签页所属浏览器配置中的全部 Cookie。 */
        JSONArray allCookies(DevToolsWire wire) throws Exception {
            String contextId = command(wire, "Target.getTargetInfo",
                    new JSONObject()).getJSONObject("targetInfo")
                    .getString("browserContextId");
            if (contextId.isEmpty()) throw new IOException("无法确认 Cookie 所属浏览器配置");
            disconnect();
            URI browser = URI.create(new JSONObject(connect().version())
                    .getString("webSocketDebuggerUrl"));
            if (!"ws".equals(browser.getScheme()) || browser.getRawQuery() != null
                    || browser.getRawFragment() != null || browser.getRawPath() == null
                    || !browser.getRawPath().matches(
                            "/devtools/browser(?:/[A-Za-z0-9-]+)?")) {
                throw new IOException("Cookie 调试目标无效");
            }
            disconnect();
            DevToolsWire browserWire = connect();
            browserWire.upgrade(browser.getRawPath());
            return command(browserWire, "Storage.getCookies",
                            new JSONObject().put("browserContextId", contextId))
                    .getJSONArray("cookies");
        }

        /**
         * The interrupted flag catches future cancellation and shutdownNow even before done is
         * seen.
         */
        synchronized void checkActive() throws IOException {
            if (done || Thread.currentThread().isInterrupted()) {
                throw new IOException("Cookie 操作已取消");
            }
        }

        /**
         * Must run off the main thread: the posted task waits for the main looper, so calling from
         * there would only run out the 5 second wait. A timeout or interrupt escapes as a generic
         * failure, a Guard exception is rethrown as is, and the final check stops work cancelled
         * during the wait.
         */
        void authorize(Guard guard) throws Exception {
            checkActive();
            FutureTask<Void> authorization = new FutureTask<>(() -> {
                // 在主线程上与授权检查一起确认操作仍处于活动状态。
                checkActive();
                guard.check();
                return null;
            });
            main.post(authorization);
            try {
                authorization.get(5, TimeUnit.SECONDS);
            } catch (ExecutionException exception) {
                Throwable cause = exception.getCause();
                if (cause instanceof Exception) throw (Exception) cause;
                throw new IOException("Cookie 操作授权失败");
            } finally {
                // 超时未执行的授权不能留在主线程队列。
                main.removeCallbacks(authorization);
                authorization.cancel(false);
            }
            checkActive();
        }

        /**
         * Replies are matched by id. Up to 128 unrelated messages such as events are skipped, and
         * error code -32602 is reported as rejected parameters.
         */
        JSONObject command(DevToolsWire wire, String method,
                           JSONObject parameters) throws Exception {
            checkActive();
            int id = ++sequence;
            // Flagged before sending, so a timeout that arrives while awaiting the reply still
            // warns that the change may have taken effect.
            if ("Network.setCookie".equals(method)
                    || "Network.deleteCookies".equals(method)) {
                mutationSent = true;
            }
            wire.send(new JSONObject().put("id", id).put("method", method)
                    .put("params", parameters).toString());
            // 跳过与本次请求无关的消息，并限制其数量。
            for (int i = 0; i < 128; i++) {
                JSONObject response = new JSONObject(wire.receive());
                if (response.optInt("id", -1) != id) continue;
                if (response.has("error")) {
                    int code = response.getJSONObject("error").optInt("code");
                    String message = code == -32602
                            ? "Cookie 参数被 Chrome 拒绝"
                            : "Chrome Cookie 操作失败：" + method + "（" + code + "）";
                    throw new IOException(message);
                }
                return response.getJSONObject("result");
            }
            throw new IOException("Cookie 调试事件过多");
        }
    }
}
