/*
 * Serves MCP over plain HTTP: a daemon acceptor thread takes each connection and hands it to a
 * cached pool, where serve reads one request, routes it by path, checks the token and either keeps
 * the socket open as an SSE stream or parses a JSON-RPC body for handle. handle passes the call to
 * ScriptMcpServer.reply and writes the result either as the HTTP response or as an event on the
 * session's stream. Worker threads share the sessions set and streams map, and changes to the
 * session set are reported through McpProtocol.notifyMain with onChanged. close sets the closed
 * flag, then closes the listener and every stream and stops the pool.
 */
package io.github.torvetia;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The MCP service over HTTP, beside the local-socket ScriptMcpServer and guarded by the same
 * token, sent as "Authorization: Bearer" or as the token query parameter: Streamable HTTP (POST
 * /mcp, one JSON-RPC message a request, the session in Mcp-Session-Id) and HTTP+SSE (GET /sse
 * opens a stream whose first event names the URL to POST that session's messages to; each reply
 * comes back on the stream). Requests are answered as on the local socket. It listens on
 * 127.0.0.1, or on every interface with the LAN switch.
 */
final class McpHttpServer implements AutoCloseable {
    /**
     * Tried first; if it is taken the constructor binds a free port, so port() and url() read the
     * listener, not this constant.
     */
    static final int PREFERRED_PORT = 18766;
    /**
     * A POST whose Content-Length is absent, negative or above this is answered 413.
     */
    private static final int MAX_BODY = 4 * 1024 * 1024;
    /**
     * Past this count the earliest-added session, first in the LinkedHashSet's order, is dropped,
     * so a 33rd client evicts the first.
     */
    private static final int MAX_SESSIONS = 32;

    private final Handler main;
    private final ScriptMcpServer.Dispatch dispatch;
    private final String token;
    private final boolean lan;
    private final Runnable onChanged;
    private final ServerSocket listener;
    /** Sessions that saw initialize: Streamable HTTP's and open SSE streams'. */
    private final Set<String> sessions = Collections.synchronizedSet(new LinkedHashSet<>());
    /** The open SSE streams by session id. */
    private final Map<String, Socket> streams = new ConcurrentHashMap<>();
    /**
     * Each connection runs on its own pooled thread; an SSE stream keeps its thread for as long as
     * it is open.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = ReloadWorkers.thread(runnable, "userscript-mcp-http");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Read by the acceptor and worker threads, and written by close from any thread.
     */
    private volatile boolean closed;

    McpHttpServer(Handler main, ScriptMcpServer.Dispatch dispatch, String token, boolean lan,
                  Runnable onChanged) throws IOException {
        this.main = main;
        this.dispatch = dispatch;
        this.token = token;
        this.lan = lan;
        this.onChanged = onChanged;
        // No address (the LAN switch) binds the wildcard, as new InetSocketAddress(port) does.
        InetAddress address = lan ? null : InetAddress.getLoopbackAddress();
        ServerSocket socket = new ServerSocket();
        try {
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(address, PREFERRED_PORT), 16);
            } catch (IOException taken) {
                // Another listener holds the usual port, so any free one is taken.
                socket.close();
                socket = new ServerSocket();
                socket.bind(new InetSocketAddress(address, 0), 16);
            }
        } catch (IOException error) {
            // socket is whichever socket was created last; the pool, already built by a field
            // initializer, is stopped too so nothing lingers after a failed constructor.
            socket.close();
            workers.shutdownNow();
            throw error;
        }
        listener = socket;
        // Started only once listener is assigned, so accept always has a bound socket.
        Thread acceptor = ReloadWorkers.thread(this::accept, "userscript-mcp-http-listen");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    boolean running() {
        return !closed;
    }

    /** The clients that initialized a session and have not ended it. */
    int clientCount() {
        // Only handled initialize calls add here, so an open SSE stream counts only after its
        // initialize.
        return sessions.size();
    }

    int port() {
        return listener.getLocalPort();
    }

    String url() {
        return "http://" + host() + ":" + port() + "/mcp";
    }

    String urlWithToken() {
        return url() + "?token=" + token;
    }

    String configJson() {
        return config(token);
    }

    String configJsonPreview(String tokenPreview) {
        // Same config as configJson, with whatever string the caller passes shown in place of the
        // real token.
        return config(tokenPreview);
    }

    String previewText(String tokenPreview) {
        return url() + "\nAuthorization: Bearer " + tokenPreview;
    }

    @Override
    public void close() {
        // Set before the listener closes, so the accept failure that follows sees closed and does
        // not call close again.
        closed = true;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        // Closing an SSE socket ends the blocked read in stream(), whose finally then drops that
        // session.
        for (Socket stream : streams.values()) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
        // After this, execute is rejected, which accept handles by closing the new socket.
        workers.shutdownNow();
        sessions.clear();
    }

    private String config(String shownToken) {
        try {
            return new JSONObject().put("mcpServers", new JSONObject().put("torvetia", new JSONObject()
                    .put("type", "http").put("url", url())
                    .put("headers", new JSONObject().put("Authorization", "Bearer " + shownToken)))).toString(2);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The address other devices reach this one at with the LAN switch, else (or without one) loopback. */
    private String host() {
        if (!lan) return "127.0.0.1";
        try {
            // The first up, non-loopback interface with a site-local IPv4 address wins, in the
            // order the platform lists them.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
                }
            }
        } catch (IOException ignored) {
        }
        return "127.0.0.1";
    }

    private void accept() {
        while (!closed) {
            Socket socket;
            try {
                socket = listener.accept();
            } catch (IOException error) {
                // Any accept failure while open shuts down the whole server, not just this loop.
                if (!closed) close();
                return;
            }
            try {
                workers.execute(() -> serve(socket));
            } catch (RejectedExecutionException stopped) {
                try {
                    // No worker owns this socket, so it is closed here.
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void serve(Socket socket) {
        // The socket closes after every request, matching the Connection: close that respond
        // sends; an SSE socket closes when stream returns.
        try (Socket ignored = socket) {
            // The 35 s read timeout covers the head and body; stream() lifts it for the long-lived
            // SSE read.
            socket.setSoTimeout(35_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String head = DevToolsWire.readHead(in, 16 * 1024);
            // The request line splits into method, target and version; fewer than three parts is a
            // 400.
            String[] request = head.split("\r\n", 2)[0].split(" ");
            if (request.length < 3) {
                respond(out, 400, null, "");
                return;
            }
            String target = request[1];
            int query = target.indexOf('?');
            // For example "/mcp?token=abc" gives path "/mcp" and parameters "token=abc", so paths
            // are matched exactly.
            String path = query < 0 ? target : target.substring(0, query);
            String parameters = query < 0 ? "" : target.substring(query + 1);
            if (!path.equals("/mcp") && !path.equals("/sse") && !path.equals("/messages")) {
                respond(out, 404, null, "");
                return;
            }
            // This runs after the path check, so an unknown path gets 404 whether or not a token
            // is given.
            if (!authorized(DevToolsWire.header(head, "authorization"), parameters)) {
                respond(out, 401, null, "{\"error\":\"unauthorized\"}");
                return;
            }
            if (path.equals("/sse")) {
                if (request[0].equals("GET")) stream(socket, in, out, parameters);
                else respond(out, 405, null, "");
                return;
            }
            boolean sse = path.equals("/messages");
            // /messages names its session in the sessionId query parameter; /mcp names it in the
            // Mcp-Session-Id header and may have none.
            String session = sse ? parameter(parameters, "sessionId") : DevToolsWire.header(head, "mcp-session-id");
            if (sse && (session == null || !streams.containsKey(session))) {
                respond(out, 404, null, "");
                return;
            }
            if (request[0].equals("DELETE") && !sse) {
                // Answers 200 even for an unknown or absent session; only a removal notifies.
                if (session != null && sessions.remove(session)) McpProtocol.notifyMain(main, onChanged);
                respond(out, 200, null, "");
                return;
            }
            if (!request[0].equals("POST")) {
                respond(out, 405, null, "");
                return;
            }
            String length = DevToolsWire.header(head, "content-length");
            // A non-numeric length throws NumberFormatException, caught below, so the connection
            // closes without a response.
            int size = length == null ? -1 : Integer.parseInt(length.trim());
            if (size < 0 || size > MAX_BODY) {
                respond(out, 413, null, "");
                return;
            }
            byte[] body = in.readNBytes(size);
            JSONObject message;
            try {
                message = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException invalid) {
                // -32700 is JSON-RPC's parse error; no id can be read from a body that failed to
                // parse.
                respond(out, 400, null, McpProtocol.rpcError(null, -32700, "Invalid JSON").toString());
                return;
            }
            handle(out, message, session, sse);
        } catch (IOException | JSONException | RuntimeException ignored) {
            // Only this request ends.
        }
    }

    /**
     * An SSE stream: its first event names where its session's messages go, then replies follow
     * as message events until the client closes it.
     */
    private void stream(Socket socket, InputStream in, OutputStream out, String parameters) throws IOException {
        // A fresh id from McpSettings.newToken names this stream's session.
        String session = McpSettings.newToken();
        // The query token is copied into the endpoint URL so the client's POSTs to /messages carry
        // it; a client that authorized by header gets no token in the URL.
        String token = parameter(parameters, "token");
        // handle can only find this stream after the put and then waits on the same lock in event,
        // so the endpoint event is always the first thing on the stream.
        synchronized (socket) {
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\n"
                    + "Connection: keep-alive\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            streams.put(session, socket);
            event(socket, "endpoint", "/messages?sessionId=" + session
                    + (token == null ? "" : "&token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)));
        }
        try {
            // No timeout, so an idle stream stays open until the client or close ends it.
            socket.setSoTimeout(0);
            // The client sends nothing more; the stream ends when it closes.
            while (!closed && in.read() >= 0) {
                // Nothing to read.
            }
        } finally {
            // Later POSTs to /messages for this id then get 404, and the session leaves the count.
            streams.remove(session);
            if (sessions.remove(session)) McpProtocol.notifyMain(main, onChanged);
        }
    }

    private static void event(Socket stream, String name, String data) throws IOException {
        // Locking per socket keeps replies from several workers from interleaving on one stream.
        synchronized (stream) {
            OutputStream out = stream.getOutputStream();
            out.write(("event: " + name + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private void handle(OutputStream out, JSONObject message, String session, boolean sse) throws IOException, JSONException {
        Object id = message.opt("id");
        // Needs jsonrpc "2.0" and a string method; otherwise -32600 echoes whatever id was sent.
        if (!"2.0".equals(message.optString("jsonrpc")) || !(message.opt("method") instanceof String method)) {
            respond(out, 400, null, McpProtocol.rpcError(id, -32600, "Invalid request").toString());
            return;
        }
        // A notification is accepted and not run.
        if (id == null) {
            respond(out, 202, null, "");
            return;
        }
        // For example an id of true or an object is refused with a null id in the error.
        if (!(id instanceof String) && !(id instanceof Number)) {
            respond(out, 400, null, McpProtocol.rpcError(null, -32600, "Invalid id").toString());
            return;
        }
        JSONObject params = message.optJSONObject("params");
        if (params == null) params = new JSONObject();
        boolean initialize = method.equals("initialize");
        // Streamable HTTP starts a new session with initialize; an SSE stream is its own session.
        if (initialize && !sse) session = McpSettings.newToken();
        // An SSE message is accepted at once; its reply goes on the stream.
        if (sse) respond(out, 202, null, "");
        // reply gets the closed flag as a supplier and whether the session already finished
        // initialize; during initialize the new id is not yet in the set, so it sees false.
        JSONObject reply = ScriptMcpServer.reply(main, dispatch, () -> closed, method, id, params,
                session != null && sessions.contains(session));
        // add returns false for a session already in the set, so a repeated initialize neither
        // evicts nor notifies.
        if (initialize && sessions.add(session)) {
            if (sessions.size() > MAX_SESSIONS) sessions.remove(sessions.iterator().next());
            McpProtocol.notifyMain(main, onChanged);
        }
        if (!sse) {
            // The Mcp-Session-Id header goes out only on the initialize response.
            respond(out, 200, initialize ? session : null, reply.toString());
            return;
        }
        Socket stream = streams.get(session);
        // If the stream closed in the meantime, the reply is dropped.
        if (stream != null) event(stream, "message", reply.toString());
    }

    /** The decoded value of name in a query string, or null. */
    private static String parameter(String query, String name) {
        // The last occurrence wins, so "token=a&token=b" gives "b"; a bad percent escape throws
        // IllegalArgumentException, which serve catches.
        String value = null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) value = URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return value;
    }

    /** Compares in constant time, so the token cannot be guessed from response timings. */
    private boolean authorized(String authorization, String query) {
        // The Bearer prefix is matched case-insensitively and wins over the query; for example
        // "bearer abc " gives "abc", and any other Authorization value falls back to the token
        // parameter.
        String given = authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)
                ? authorization.substring(7).trim() : parameter(query, "token");
        return given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(OutputStream out, int status, String session, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String reason = switch (status) {
            case 200 -> "OK";
            case 202 -> "Accepted";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            // 413 is the only other status passed in, so it takes the default.
            default -> "Payload Too Large";
        };
        // Content-Type is sent only with a body and WWW-Authenticate only on 401; each connection
        // carries one request, so it is always closed.
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + (bytes.length > 0 ? "Content-Type: application/json\r\n" : "")
                + (session != null ? "Mcp-Session-Id: " + session + "\r\n" : "")
                + (status == 401 ? "WWW-Authenticate: Bearer\r\n" : "")
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }
}
