/*
 * Runs a local-socket JSON-RPC server for MCP clients. A daemon acceptor thread takes connections
 * on the socket name and rejects peers whose uid is not 0, 2000 or this app's own uid. It hands
 * each accepted socket to a two-thread pool. Each connection must first send a line whose auth
 * field matches the token, and then exchanges newline-delimited JSON-RPC 2.0 messages, which reply
 * answers or forwards to McpProtocol.dispatchSync. The acceptor, the workers and close share the
 * sockets set and the authenticated-client counter, and changes to that count are posted through
 * onChanged while the server is open.
 */
package io.github.torvetia;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class ScriptMcpServer implements AutoCloseable {

    /**
     * Receives a method name and params and delivers its JSON result through reply; reply passes
     * it to McpProtocol.dispatchSync for tools/list and tools/call only.
     */
    interface Dispatch {
        void run(
                String method,
                JSONObject params,
                Consumer<JSONObject> reply);
    }

    private final LocalServerSocket listener;
    private final Handler main;
    private final Dispatch dispatch;
    private final Runnable onChanged;
    /**
     * Every accepted socket still open, so close can shut connections that are waiting or being
     * served; the acceptor removes a socket when it rejects it, and serve removes it when it
     * exits.
     */
    private final Set<LocalSocket> sockets =
            ConcurrentHashMap.newKeySet();
    /**
     * serve increments this only after the auth reply and decrements it in finally only if it
     * incremented, so clientCount never includes a peer that failed the token check.
     */
    private final AtomicInteger authenticatedClients =
            new AtomicInteger();
    private final String name;
    private final String token;
    /**
     * With two threads and a queue of two, at most four connections are held at once: two served
     * and two waiting. A fifth makes execute throw RejectedExecutionException, and the acceptor
     * closes that socket.
     */
    private final ThreadPoolExecutor workers =
            new ThreadPoolExecutor(2, 2, 0L,
                    TimeUnit.SECONDS, new ArrayBlockingQueue<>(2),
                    runnable -> {
                        Thread thread = ReloadWorkers.thread(
                                runnable, "userscript-mcp-client");
                        thread.setDaemon(true);
                        return thread;
                    });
    private volatile boolean closed;

    ScriptMcpServer(Handler main, Dispatch dispatch)
            throws IOException {
        this(main, dispatch, null, null, null);
    }

    ScriptMcpServer(Handler main, Dispatch dispatch,
            Runnable onChanged) throws IOException {
        this(main, dispatch, null, null, onChanged);
    }

    /**
     * A null or empty socket name or token is replaced by a fresh one from McpSettings. The
     * listener is bound before the acceptor thread starts, so a bind failure throws from the
     * constructor and no thread is started.
     */
    ScriptMcpServer(Handler main, Dispatch dispatch, String socketName,
            String token, Runnable onChanged) throws IOException {
        this.name = socketName == null || socketName.isEmpty()
                ? McpSettings.newSocketName() : socketName;
        this.token = token == null || token.isEmpty()
                ? McpSettings.newToken() : token;
        this.main = main;
        this.dispatch = dispatch;
        this.onChanged = onChanged;
        this.listener = new LocalServerSocket(this.name);
        Thread acceptor = ReloadWorkers.thread(
                this::accept, "userscript-mcp-listen");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    boolean running() { return !closed; }

    int clientCount() { return authenticatedClients.get(); }

    String socketName() { return name; }

    String token() { return token; }

    /**
     * The host port 18765 here must match the --port used in connection and connectionPreview.
     */
    String adbCommand() {
        return "adb forward tcp:18765 localabstract:" + name;
    }

    /**
     * Shows the first six and last four characters, so a 32-character token becomes 6 characters,
     * "...", then 4. A token of 12 characters or fewer is fully masked, since those ten characters
     * would expose nearly all of it.
     */
    String tokenPreview() {
        if (token.length() <= 12) return "******";
        return token.substring(0, 6) + "..."
                + token.substring(token.length() - 4);
    }

    /**
     * Contains the full token; connectionPreview is the masked form for display.
     */
    String connection() {
        return adbCommand() + "\n"
                + "python3 tools/mcp_stdio.py --port 18765"
                + " --token " + token;
    }

    String connectionPreview() {
        return adbCommand() + "\n"
                + "python3 tools/mcp_stdio.py --port 18765"
                + " --token " + tokenPreview();
    }

    /**
     * Skipped once closed, so shutting down does not post a change callback for each dropped
     * client.
     */
    private void notifyChanged() {
        if (!closed) McpProtocol.notifyMain(main, onChanged);
    }

    /**
     * Loops until close. An accept failure while the server is still open shuts the whole server
     * down, while the failure caused by close closing the listener just ends the loop.
     */
    private void accept() {
        while (!closed) {
            LocalSocket socket;
            try {
                socket = this.listener.accept();
            } catch (IOException error) {
                if (!closed) close();
                return;
            }
            // Added before the checks so a concurrent close can also close it; each rejection path
            // below removes it and closes it again.
            sockets.add(socket);
            try {
                // Only root, the adb shell and this app may connect.
                int uid = socket.getPeerCredentials().getUid();
                // The closed check also catches a connection accepted while close was running.
                if (closed || (uid != 0 && uid != 2000
                        && uid != android.os.Process.myUid())) {
                    throw new IOException("MCP peer rejected");
                }
                this.workers.execute(() -> serve(socket));
            } catch (RejectedExecutionException | IOException error) {
                sockets.remove(socket);
                try { socket.close(); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Reads one line byte by byte from the buffered stream serve passes in, drops the newline and
     * decodes as UTF-8. End of stream throws EOFException, and 2097152 bytes (2 MiB) without a
     * newline throws rather than buffering further.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int count = 0; count < 2097152; count++) {
            int value = input.read();
            if (value < 0) throw new EOFException();
            if (value == '\n') {
                return bytes.toString(StandardCharsets.UTF_8.name());
            }
            bytes.write(value);
        }
        throw new IOException("MCP message too large");
    }

    /**
     * Writes the message as one UTF-8 line. Anything over 8388608 bytes (8 MiB) throws, and in
     * serve that ends the connection.
     */
    private static void send(LocalSocket socket, JSONObject message)
            throws IOException {
        byte[] data = (message.toString() + "\n").getBytes(
                StandardCharsets.UTF_8);
        if (data.length > 8388608) {
            throw new IOException("MCP response too large");
        }
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    /**
     * An error of 0 means success with result; any other code produces an error object carrying
     * the message.
     */
    private static JSONObject response(Object id, Object result,
            int error, String message) throws Exception {
        JSONObject response = new JSONObject()
                .put("jsonrpc", "2.0").put("id", id);
        if (error == 0) response.put("result", result);
        else response.put("error", new JSONObject()
                .put("code", error).put("message", message));
        return response;
    }

    /**
     * Serves one connection: a hello line carrying the token must arrive within 5 seconds, then
     * requests are read until the stream ends, a read or write fails, or the server closes. Any
     * exception ends the connection silently, and try-with-resources closes the socket.
     */
    private void serve(LocalSocket socket) {
        boolean authenticated = false;
        try (LocalSocket ignored = socket) {
            socket.setSoTimeout(5000);
            InputStream input = new BufferedInputStream(
                    socket.getInputStream());
            JSONObject hello = new JSONObject(line(input));
            // MessageDigest.isEqual takes time independent of where the bytes differ. On a
            // mismatch the connection is closed without any reply.
            byte[] expected = token.getBytes(StandardCharsets.UTF_8);
            byte[] actual = hello.optString("auth")
                    .getBytes(StandardCharsets.UTF_8);
            if (!MessageDigest.isEqual(expected, actual)) return;
            send(socket, new JSONObject().put("authenticated", true));
            authenticated = true;
            authenticatedClients.incrementAndGet();
            notifyChanged();
            // Once authenticated, the read timeout is removed, so an idle client keeps its worker
            // thread until it disconnects or close runs.
            socket.setSoTimeout(0);
            boolean initialized = false;
            while (!closed) {
                JSONObject request;
                try {
                    request = new JSONObject(line(input));
                } catch (JSONException error) {
                    send(socket, response(JSONObject.NULL, null,
                            -32700, "Invalid JSON"));
                    continue;
                }
                // A request that is not JSON-RPC 2.0 or lacks a string method gets -32600, echoing
                // its id when one is present.
                if (!"2.0".equals(request.optString("jsonrpc"))
                        || !(request.opt("method") instanceof String)) {
                    send(socket, response(request.opt("id") == null
                            ? JSONObject.NULL : request.opt("id"),
                            null, -32600, "Invalid request"));
                    continue;
                }
                String method = request.getString("method");
                // A message without an id is a notification: it is neither dispatched nor
                // answered.
                if (!request.has("id")) continue;
                Object id = request.get("id");
                // Only string or numeric ids are accepted; null, boolean, object or array ids get
                // -32600 with a null id.
                if (!(id instanceof String) && !(id instanceof Number)) {
                    send(socket, response(JSONObject.NULL, null,
                            -32600, "Invalid id"));
                    continue;
                }
                // Missing or non-object params become an empty object.
                JSONObject params = request.optJSONObject("params");
                if (params == null) params = new JSONObject();
                send(socket, reply(main, dispatch, () -> closed,
                        method, id, params, initialized));
                // Set only after the reply, so the initialize request itself is handled as
                // uninitialized and later requests on this connection pass the gate in reply.
                if (method.equals("initialize")) initialized = true;
            }
        } catch (Exception ignored) {
        } finally {
            // Runs on every exit, including a failed auth; the counter and the notification change
            // only for a connection that was counted.
            sockets.remove(socket);
            if (authenticated) {
                authenticatedClients.decrementAndGet();
                notifyChanged();
            }
        }
    }

    /**
     * The reply to one request of a connection (or of an HTTP session). initialize and ping work
     * at any time. Any other method gets -32000 until initialize has been seen there.
     */
    static JSONObject reply(Handler main, Dispatch dispatch,
            BooleanSupplier closed, String method, Object id,
            JSONObject params, boolean initialized) throws JSONException {
        if (method.equals("initialize")) {
            return McpProtocol.rpcResult(id,
                    McpProtocol.initializeResult(params));
        } else if (method.equals("ping")) {
            return McpProtocol.rpcResult(id, new JSONObject());
        } else if (!initialized) {
            return McpProtocol.rpcError(id, -32000,
                    "Initialize first");
        } else if (method.equals("tools/list")
                || method.equals("tools/call")) {
            // The request's id is put on the object dispatchSync returns, so the answer carries
            // the caller's id.
            return McpProtocol.dispatchSync(main, dispatch, closed,
                    method, params, 30L).put("id", id);
        }
        return McpProtocol.rpcError(id, -32601, "Method not found");
    }

    @Override
    public void close() {
        // closed is set first so the acceptor and serve treat the IOExceptions that follow as
        // shutdown. shutdownNow interrupts the workers and drops queued connections unserved;
        // their sockets are closed by the loop above.
        closed = true;
        try { listener.close(); } catch (IOException ignored) {}
        for (LocalSocket socket : sockets) {
            try { socket.close(); } catch (IOException ignored) {}
        }
        sockets.clear();
        workers.shutdownNow();
    }
}
