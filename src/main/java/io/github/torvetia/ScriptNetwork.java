/*
 * Runs HTTP requests for user scripts on OkHttp clients that have redirects and retries turned
 * off, so one loop here handles redirects, a single Basic-auth retry, cookies, timeouts and size
 * limits. Every fetch, fetchPublic and transfer overload fills in defaults and ends in
 * transferWithClient. Each pass of that loop checks the allowed predicate, loads cookies, builds
 * and runs one call, and then either loops again or streams the body into a sink. The fetch paths
 * buffer that sink into Response.bytes. A Cancellation shared with the caller lets another thread
 * cancel the running Call, and allowed applies a script's connect rules to a target host.
 */
package io.github.torvetia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.BufferedSink;

final class ScriptNetwork {
    /**
     * Redirects and connection retries are off, so every hop comes back through
     * transferWithClient, where the allowed predicate, cookie handling and header stripping run
     * again for the new URL.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .dns(SafeNetworkDns.NO_DNS_REBINDING).followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).build();
    /**
     * Built with newBuilder, so it shares HTTP's dispatcher and connection pool and differs only
     * in its DNS resolver.
     */
    private static final OkHttpClient HTTP_PUBLIC =
            HTTP.newBuilder().dns(SafeNetworkDns.PUBLIC_ONLY).build();
    /**
     * Default response limit for the overloads that take no maxBytes: 512 × 1024 = 524,288 bytes.
     */
    static final int MAX_BYTES = 512 * 1024;
    /**
     * Null, empty and "follow" all give FOLLOW; names are matched case-sensitively, so "Manual"
     * throws.
     */
    static Redirect redirect(String mode) {
        if (mode == null || mode.isEmpty() || mode.equals("follow")) return Redirect.FOLLOW;
        if (mode.equals("manual")) return Redirect.MANUAL;
        if (mode.equals("error")) return Redirect.ERROR;
        throw new IllegalArgumentException("不支持的重定向模式：" + mode);
    }

    /**
     * The per-call clients and HTTP_PUBLIC are derived with newBuilder and share this dispatcher
     * and pool, so their calls are cancelled and their idle connections evicted too.
     */
    static void releaseConnections() {
        HTTP.dispatcher().cancelAll();
        HTTP.connectionPool().evictAll();
    }

    /**
     * Returns false if either URI can't be parsed. A target on the page's own host passes, but a
     * private or loopback host must also be on the same effective port. Otherwise the connect
     * rules are tried in order, and the first match wins.
     */
    static boolean allowed(UserScript script, String page, String target) {
        URI request = UserScript.webUri(target), base = UserScript.webUri(page);
        if (request == null || base == null) return false;
        String host = request.getHost().toLowerCase(Locale.ROOT);
        boolean loopback = SafeNetworkDns.isPrivateOrLoopbackHost(host);
        if (host.equalsIgnoreCase(base.getHost())) return !loopback || effectivePort(request) == effectivePort(base);
        for (String rule : script.values("connect")) {
            rule = rule.toLowerCase(Locale.ROOT);
            // "*" never grants a private or loopback host, but it continues rather than failing,
            // so a later explicit rule can still grant one.
            if (rule.equals("*")) {
                if (!loopback) return true;
                continue;
            }
            // "self" is swapped for the page host, so it then reaches that host's subdomains
            // through the suffix test below.
            if (rule.equals("self")) {
                rule = base.getHost().toLowerCase(Locale.ROOT);
                if (loopback && rule.equals(host) && effectivePort(request) != effectivePort(base)) continue;
            }
            // "*.x" and "x" behave alike: each matches x itself and any subdomain.
            if (rule.startsWith("*.")) rule = rule.substring(2);
            // The suffix test needs a dot boundary, so rule "example.org" matches "a.example.org"
            // but not "badexample.org". The isEmpty guard stops a rule of "" or "*." from matching
            // by suffix.
            if (host.equals(rule) || !rule.isEmpty() && host.endsWith("." + rule)) return true;
        }
        return false;
    }

    /**
     * Falls back to 443 for https and 80 for any other scheme when the URI has no explicit port.
     */
    private static int effectivePort(URI uri) {
        int port = uri.getPort();
        return port != -1 ? port : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * An IOException carrying a numeric HTTP status, with the message "HTTP <status>".
     */
    static final class HttpStatusException extends IOException {
        final int status;
        HttpStatusException(int status) { super("HTTP " + status); this.status = status; }
    }

    /**
     * load returns the Cookie header value for a URL. save gets the raw Set-Cookie values of every
     * response, including 401s and redirects. Both receive the overall request deadline.
     */
    interface CookieAccess {
        String load(String url, long deadline) throws IOException;
        void save(String url, java.util.List<String> headers, long deadline) throws IOException;
    }

    /**
     * Null parts become empty strings. The checks reject a colon in the user name, which Basic
     * credentials use as the user:password separator. They also reject a NUL in either part, or
     * more than 4096 UTF-8 bytes for both parts together.
     */
    static final class Authentication {
        final String user;
        final String password;
        Authentication(String user, String password) {
            this.user = user == null ? "" : user;
            this.password = password == null ? "" : password;
            if (this.user.contains(":") || this.user.indexOf(0) >= 0 || this.password.indexOf(0) >= 0
                    || (this.user + this.password).getBytes(StandardCharsets.UTF_8).length > 4096) {
                throw new IllegalArgumentException("无效的 HTTP 认证参数或超过 4 KiB");
            }
        }
    }

    /**
     * FOLLOW follows up to five hops. MANUAL returns the 3xx response as the result. ERROR throws
     * on any redirect status.
     */
    enum Redirect { FOLLOW, MANUAL, ERROR }

    /**
     * Shared by the request thread and whichever thread aborts. abort sets the flag, cancels
     * whichever Call is published in connection, then runs the hook. onAbort runs a hook at once
     * if abort already happened, so a late registration still fires.
     */
    static final class Cancellation {
        volatile boolean cancelled;
        private volatile Runnable abortHook;
        /**
         * Set by transferWithClient just before a call executes and cleared in its finally block,
         * so abort only reaches the call in progress.
         */
        volatile Call connection;
        void onAbort(Runnable hook) {
            abortHook = hook;
            if (cancelled && hook != null) hook.run();
        }
        void abort() {
            cancelled = true;
            Call active = connection;
            if (active != null) active.cancel();
            Runnable hook = abortHook;
            if (hook != null) hook.run();
        }
        void check() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("请求已取消");
        }
    }

    /**
     * Mutable result filled by transferWithClient. total stays -1 when the length is unknown.
     * headers holds CRLF-terminated lines without cookies. Only the fetch paths set bytes.
     */
    static final class Response {
        int status;
        String statusText;
        String url;
        String headers;
        String mime;
        long loaded;
        long total = -1;
        byte[] bytes;
        String text() {
            return text(null, true);
        }
        /**
         * The charset comes from the charset parameter of overrideMime, or of mime when the
         * override is null or empty, and defaults to UTF-8. An unknown charset name is ignored.
         * With complete false, the decoder is told more input may follow, so a cut-off multibyte
         * sequence at the end is left out.
         */
        String text(String overrideMime, boolean complete) {
            Charset charset = StandardCharsets.UTF_8;
            // Example: "text/html; charset=\"ISO-8859-1\"" captures ISO-8859-1 without its quotes.
            Matcher match = Pattern.compile("charset\\s*=\\s*[\"']?([^;\"'\\s]+)", Pattern.CASE_INSENSITIVE)
                    .matcher(overrideMime == null || overrideMime.isEmpty() ? mime : overrideMime);
            if (match.find()) try { charset = Charset.forName(match.group(1)); } catch (Exception ignored) {}
            if (bytes == null) return "";
            if (complete) return new String(bytes, charset);
            // Partial body: a trailing incomplete sequence is left undecoded.
            CharBuffer out = CharBuffer.allocate(bytes.length);
            charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .decode(ByteBuffer.wrap(bytes), out, false);
            ((Buffer) out).flip(); return out.toString();
        }
    }

    /**
     * Receives bytes read and the expected total, which is -1 when unknown. Calls are throttled to
     * one per 250 ms, plus a final one.
     */
    interface Progress { void update(long loaded, long total); }

    /**
     * All callbacks default to no-ops. headers fires once before the body is read. progress is
     * throttled like Progress. upload is driven by the request body writer.
     */
    interface Observer {
        default void headers(Response response) {}
        default void progress(Response response, long loaded, long total) {}
        default void upload(long loaded, long total) {}
    }

    /**
     * Each overload in this chain adds one default, in order: MAX_BYTES, no observer, no
     * authentication, no cookie store, then FOLLOW.
     */
    static Response fetch(String url, String method, Map<String, String> request, byte[] body, int timeout,
                          Predicate<String> allowed, Cancellation cancellation) throws IOException {
        return fetch(url, method, request, body, timeout, allowed, cancellation, MAX_BYTES);
    }

    static Response fetch(String url, String method, Map<String, String> request, byte[] body, int timeout,
                          Predicate<String> allowed, Cancellation cancellation, int maxBytes) throws IOException {
        return fetch(url, method, request, body, timeout, allowed, cancellation, maxBytes, null);
    }

    static Response fetch(String url, String method, Map<String, String> request, byte[] body, int timeout,
                          Predicate<String> allowed, Cancellation cancellation, int maxBytes,
                          Observer observer) throws IOException {
        return fetch(url, method, request, body, timeout, allowed, cancellation, maxBytes, observer, null);
    }

    static Response fetch(String url, String method, Map<String, String> request, byte[] body, int timeout,
                          Predicate<String> allowed, Cancellation cancellation, int maxBytes,
                          Observer observer, Authentication authentication) throws IOException {
        return fetch(url, method, request, body, timeout, allowed, cancellation, maxBytes, observer, authentication, null);
    }

    static Response fetch(String url, String method, Map<String, String> request, byte[] body, int timeout,
                          Predicate<String> allowed, Cancellation cancellation, int maxBytes,
                          Observer observer, Authentication authentication, CookieAccess cookies)
            throws IOException {
        return fetch(url, method, request, body, timeout, allowed, cancellation, maxBytes, observer,
                authentication, cookies, Redirect.FOLLOW);
    }

    /**
     * Uses HTTP when ScriptTestServer.reserved accepts the URL and HTTP_PUBLIC otherwise, with no
     * observer, credentials or cookie store.
     */
    static Response fetchPublic(String url, String method, Map<String, String> request, byte[] body,
                                int timeout, Predicate<String> allowed, Cancellation cancellation,
                                int maxBytes) throws IOException {
        return fetchWithClient(ScriptTestServer.reserved(url) ? HTTP : HTTP_PUBLIC, url, method,
                request, body, timeout, allowed, cancellation, maxBytes, null, null, null, Redirect.FOLLOW);
    }

    static Response fetch(String url, String method, Map<String, String> request, byte[] body, int timeout,
                          Predicate<String> allowed, Cancellation cancellation, int maxBytes,
                          Observer observer, Authentication authentication, CookieAccess cookies,
                          Redirect redirect) throws IOException {
        return fetchWithClient(HTTP, url, method, request, body, timeout, allowed, cancellation, maxBytes,
                observer, authentication, cookies, redirect);
    }

    /**
     * Buffers the body in memory; transferWithClient enforces maxBytes, which bounds this buffer.
     * The wrapped observer copies the buffer into current.bytes before each progress callback, so
     * observers can read the partial body, for example through text(mime, false).
     */
    private static Response fetchWithClient(OkHttpClient baseClient, String url, String method,
                                            Map<String, String> request, byte[] body, int timeout,
                                            Predicate<String> allowed, Cancellation cancellation,
                                            int maxBytes, Observer observer,
                                            Authentication authentication, CookieAccess cookies,
                                            Redirect redirect) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Response response = transferWithClient(baseClient, url, method, request, body, timeout, allowed,
                    cancellation, out, maxBytes, null, observer == null ? null : new Observer() {
                        public void headers(Response current) { observer.headers(current); }
                        public void upload(long loaded, long total) { observer.upload(loaded, total); }
                        public void progress(Response current, long loaded, long total) {
                            current.bytes = out.toByteArray();
                            observer.progress(current, loaded, total);
                        }
                    }, authentication, cookies, redirect);
            // Replaces any partial copy with the full body.
            response.bytes = out.toByteArray();
            return response;
        }
    }

    /**
     * Streams the body into the caller's sink, so Response.bytes stays null on this path.
     */
    static Response transfer(String url, String method, Map<String, String> request, byte[] body, int timeout,
                             Predicate<String> allowed, Cancellation cancellation, OutputStream sink,
                             long maxBytes, Progress progress) throws IOException {
        return transfer(url, method, request, body, timeout, allowed, cancellation, sink, maxBytes, progress,
                null, null, null, Redirect.FOLLOW);
    }

    static Response transfer(String url, String method, Map<String, String> request, byte[] body, int timeout,
                             Predicate<String> allowed, Cancellation cancellation, OutputStream sink,
                             long maxBytes, Progress progress, Observer observer,
                             Authentication authentication, CookieAccess cookies) throws IOException {
        return transfer(url, method, request, body, timeout, allowed, cancellation, sink, maxBytes,
                progress, observer, authentication, cookies, Redirect.FOLLOW);
    }

    static Response transfer(String url, String method, Map<String, String> request, byte[] body, int timeout,
                             Predicate<String> allowed, Cancellation cancellation, OutputStream sink,
                             long maxBytes, Progress progress, Observer observer,
                             Authentication authentication, CookieAccess cookies,
                             Redirect redirect) throws IOException {
        return transferWithClient(HTTP, url, method, request, body, timeout, allowed, cancellation, sink,
                maxBytes, progress, observer, authentication, cookies, redirect);
    }

    private static Response transferWithClient(OkHttpClient baseClient, String url, String method,
                                               Map<String, String> request, byte[] body, int timeout,
                                               Predicate<String> allowed, Cancellation cancellation,
                                               OutputStream sink, long maxBytes, Progress progress,
                                               Observer observer, Authentication authentication,
                                               CookieAccess cookies,
                                               Redirect redirect) throws IOException {
        // A null mode is treated as FOLLOW, as in redirect(String).
        if (redirect == null) redirect = Redirect.FOLLOW;
        String current = ScriptRemote.url(url);
        String requestMethod = method;
        String upperMethod = method.toUpperCase(Locale.ROOT);
        // The method must be an HTTP token. CONNECT, TRACE and TRACK are refused in any letter
        // case.
        if (!method.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+") || List.of("CONNECT", "TRACE", "TRACK").contains(upperMethod))
            throw new IllegalArgumentException("不支持的请求方法：" + method);
        // Only these six names are upper-cased. Any other method, such as "patch", is sent as
        // written, and the case-sensitive body list below doesn't match it.
        if (List.of("DELETE", "GET", "HEAD", "OPTIONS", "POST", "PUT").contains(upperMethod)) requestMethod = upperMethod;
        // A timeout of 0 means 30,000 ms, and a negative one means no deadline. Example: 5000 sets
        // a single deadline five seconds out, shared by every hop and retry.
        int budget = timeout == 0 ? 30_000 : timeout;
        long deadline = timeout < 0 ? Long.MAX_VALUE : System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budget);
        int redirects = 0, attempts = 0;
        // Copied so that redirects and the auth retry can add or remove headers without touching
        // the caller's map.
        Map<String, String> headers = new LinkedHashMap<>(request);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Names must be tokens, and values can't hold CR or LF. Host, Content-Length,
            // Connection and Transfer-Encoding are refused in any case, since the transport
            // manages them.
            if (!header.getKey().matches("[!#$%&'*+.^_|~0-9A-Za-z-]+") || header.getValue().contains("\r")
                    || header.getValue().contains("\n") || List.of("host", "content-length",
                    "connection", "transfer-encoding").contains(header.getKey().toLowerCase(Locale.ROOT)))
                throw new IllegalArgumentException("无效或受限制的请求头");
        }
        // Allows at most one Basic retry per request, even across redirects.
        boolean authenticated = false;
        byte[] requestBody = body;
        Authentication currentAuthentication = authentication;
        while (true) {
            cancellation.check();
            // Runs on every hop, so each redirect target is checked as well as the first URL.
            if (!allowed.test(current))
                throw new IOException("@connect 未允许目标主机");
            String cookie = cookies == null ? "" : cookies.load(current, deadline);
            cancellation.check();
            // Also throws SocketTimeoutException once the deadline has passed. With no deadline it
            // returns 0, which OkHttp reads as no timeout.
            long perCall = remaining(deadline);
            // The caller's headers are applied after this, and header() replaces, so a Cookie the
            // caller supplies overrides the one from the store.
            Request.Builder transport = new Request.Builder().url(current)
                    .header("Cookie", cookie).header("User-Agent", "Chrome-Userscripts/0.4.105");
            headers.forEach(transport::header);
            RequestBody out = null;
            // GET and HEAD never carry a body. Other methods get one when the caller gave one, or
            // an empty one when the method is in the body list.
            if (!requestMethod.equals("GET") && !requestMethod.equals("HEAD")) {
                boolean allowsBody = List.of("POST", "PUT", "PATCH", "PROPPATCH", "REPORT").contains(requestMethod);
                if (requestBody != null || allowsBody) {
                    byte[] payload = requestBody == null ? new byte[0] : requestBody;
                    // Upload events fire only on the first attempt, so a body resent after a 401
                    // or a 307/308 isn't reported again.
                    boolean upload = attempts == 0 && requestBody != null;
                    long writeDeadline = deadline;
                    // contentType is null, so OkHttp adds no Content-Type and only a caller-set
                    // one is sent. The body is written in 8 KiB chunks, checking cancellation and
                    // the deadline before each chunk.
                    out = new RequestBody() {
                        public MediaType contentType() { return null; }
                        public long contentLength() { return payload.length; }
                        public void writeTo(BufferedSink sink) throws IOException {
                            if (upload && observer != null) observer.upload(0, payload.length);
                            long last = System.nanoTime(); int offset = 0;
                            while (offset < payload.length) {
                                cancellation.check(); remaining(writeDeadline);
                                int size = Math.min(8192, payload.length - offset);
                                sink.write(payload, offset, size); offset += size;
                                // The last chunk is left out here because the completion event
                                // below reports it.
                                if (upload && observer != null && offset < payload.length && System.nanoTime() - last
                                        >= TimeUnit.MILLISECONDS.toNanos(250)) {
                                    observer.upload(offset, payload.length); last = System.nanoTime();
                                }
                            }
                            sink.flush();
                            if (upload && observer != null && payload.length > 0) observer.upload(payload.length, payload.length);
                        }
                    };
                }
            }
            transport.method(requestMethod, out);
            // A fresh client is derived per hop so that all four timeouts equal the time left
            // before the shared deadline.
            Call call = baseClient.newBuilder().callTimeout(perCall, TimeUnit.MILLISECONDS)
                    .connectTimeout(perCall, TimeUnit.MILLISECONDS)
                    .readTimeout(perCall, TimeUnit.MILLISECONDS)
                    .writeTimeout(perCall, TimeUnit.MILLISECONDS).build().newCall(transport.build());
            // The call is published before execute so abort can cancel it. The cancelled re-check
            // covers an abort that ran before connection was set.
            cancellation.connection = call; attempts++;
            if (cancellation.cancelled) call.cancel();
            try (okhttp3.Response http = call.execute()) {
                int status = http.code();
                // Cookies are saved for every response, 401s and redirects included, before the
                // status is acted on.
                if (cookies != null) cookies.save(current, http.headers("Set-Cookie"), deadline);
                cancellation.check(); remaining(deadline);
                // Retries once with Basic credentials, and only when the caller sent no
                // Authorization header of its own and the server offers a Basic challenge.
                if (status == 401 && currentAuthentication != null && !authenticated
                        && headers.keySet().stream().noneMatch(name -> name.equalsIgnoreCase("Authorization"))) {
                    Challenge challenge = http.challenges().stream()
                            .filter(candidate -> candidate.scheme().equalsIgnoreCase("Basic"))
                            .findFirst().orElse(null);
                    if (challenge != null) {
                        headers.put("Authorization", Credentials.basic(
                                currentAuthentication.user, currentAuthentication.password,
                                challenge.charset()));
                        authenticated = true;
                        // The continue closes this response through try-with-resources, and the
                        // finally block cancels the finished call before the next pass.
                        continue;
                    }
                }
                // Under MANUAL the code falls through, and the 3xx response is returned like any
                // other.
                if (List.of(301, 302, 303, 307, 308).contains(status)) {
                    if (redirect == Redirect.ERROR)
                        throw new IOException("已阻止重定向（HTTP " + status + "）");
                    if (redirect == Redirect.FOLLOW) {
                    // Post-increment allows five redirects; the sixth throws.
                    if (redirects++ >= 5) throw new IOException("重定向次数过多");
                    String location = http.header("Location");
                    if (location == null) throw new IOException("重定向缺少地址");
                    String before = current;
                    try {
                        // A relative Location is resolved against the current URL, then normalised
                        // by ScriptRemote.url.
                        current = ScriptRemote.url(URI.create(current).resolve(location).toString());
                    } catch (IllegalArgumentException invalid) {
                        throw new IOException("重定向地址无效", invalid);
                    }
                    // A hop from https to any other scheme is refused.
                    if (URI.create(before).getScheme().equalsIgnoreCase("https")
                            && !URI.create(current).getScheme().equalsIgnoreCase("https"))
                        throw new IOException("拒绝 HTTPS 降级");
                    // Credentials and cookie headers are dropped when the origin changes. Clearing
                    // currentAuthentication also stops a Basic retry at the new origin.
                    if (!UserScript.sameOrigin(before, current)) {
                        headers.keySet().removeIf(name -> name.equalsIgnoreCase("Authorization")
                                || name.equalsIgnoreCase("Proxy-Authorization")
                                || name.equalsIgnoreCase("Cookie") || name.equalsIgnoreCase("Cookie2"));
                        currentAuthentication = null;
                    }
                    // A 303, or a 301/302 after POST, becomes GET (HEAD stays HEAD), and the body
                    // and its content headers are dropped. A 307 or 308 keeps the method and body.
                    if (status == 303 || ((status == 301 || status == 302) && requestMethod.equals("POST"))) {
                        if (!requestMethod.equals("HEAD")) requestMethod = "GET";
                        headers.keySet().removeIf(name -> name.equalsIgnoreCase("Content-Type")
                                || name.equalsIgnoreCase("Content-Encoding"));
                        requestBody = null;
                    }
                    continue;
                    }
                }
                ResponseBody responseBody = http.body();
                long length = responseBody == null ? -1 : http.body().contentLength();
                long total = -1;
                // A HEAD response has no body, so the expected size is read from the
                // Content-Length header; an unparsable value leaves -1.
                if (requestMethod.equals("HEAD")) {
                    try { total = Long.parseLong(http.header("Content-Length", "-1")); }
                    catch (NumberFormatException ignored) {}
                } else {
                    total = length;
                }
                // A declared length over the limit fails before any byte is read.
                if (!requestMethod.equals("HEAD") && total > maxBytes)
                    throw new IOException("响应超过大小上限：" + maxBytes + " bytes");
                Response result = new Response();
                result.total = total; result.status = status; result.statusText = http.message();
                result.url = current;
                result.mime = http.header("Content-Type", "application/octet-stream");
                StringBuilder headerText = new StringBuilder();
                for (int index = 0; index < http.headers().size(); index++) {
                    String name = http.headers().name(index);
                    if (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2")) continue;
                    headerText.append(http.headers().name(index)).append(": ")
                            .append(http.headers().value(index)).append("\r\n");
                    // Checked after each append, so the text can pass 32 KiB by at most one header
                    // line before this throws.
                    if (headerText.length() > 32 * 1024) throw new IOException("响应头过大");
                }
                result.headers = headerText.toString();
                if (observer != null) observer.headers(result);
                // With no body the loop below is skipped, and received stays 0.
                InputStream input = http.body() == null ? null : http.body().byteStream();
                byte[] buffer = new byte[8192]; long received = 0;
                long last = 0;
                while (input != null && !requestMethod.equals("HEAD")) {
                    cancellation.check(); remaining(deadline);
                    int size = input.read(buffer);
                    if (size == -1) break;
                    // Written as a subtraction so the check cannot overflow the way received + size
                    // could.
                    if (received > maxBytes - size)
                        throw new IOException("响应超过大小上限：" + maxBytes + " bytes");
                    sink.write(buffer, 0, size); received += size;
                    result.loaded = received; long now = System.nanoTime();
                    if (now - last >= java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(250)) {
                        if (progress != null) progress.update(received, total);
                        if (observer != null) observer.progress(result, received, total);
                        last = now;
                    }
                }
                // When a length was declared, a body that ends early or runs long fails instead of
                // returning truncated data.
                if (!requestMethod.equals("HEAD") && total >= 0 && received != total)
                    throw new IOException("响应传输不完整");
                cancellation.check();
                if (progress != null) progress.update(received, total);
                // This final report skips the 250 ms throttle, so observers always see the last
                // count.
                if (observer != null && received > 0) observer.progress(result, received, total);
                return result;
            } catch (InterruptedIOException timeoutFailure) {
                // Cancellations and socket timeouts are rethrown as they are. Any other interrupt,
                // such as OkHttp's call timeout, becomes a SocketTimeoutException.
                if (cancellation.cancelled || timeoutFailure instanceof SocketTimeoutException) throw timeoutFailure;
                SocketTimeoutException timeoutException = new SocketTimeoutException("请求超时");
                timeoutException.initCause(timeoutFailure); throw timeoutException;
            } finally {
                // Clearing connection stops a later abort from cancelling a call that has already
                // finished.
                call.cancel();
                cancellation.connection = null;
            }
        }
    }

    /**
     * Example: 1.5 ms left truncates to 1 and is returned; 0.9 ms truncates to 0 and throws.
     */
    private static long remaining(long deadline) throws SocketTimeoutException {
        if (deadline == Long.MAX_VALUE) return 0;
        long millis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (millis <= 0) throw new SocketTimeoutException("请求超时");
        return millis;
    }
}
