/*
 * Tests a ScriptMcp server over loopback HTTP. Requests run on a worker thread while the test
 * thread pumps the Robolectric main looper, because the server is built on a main-looper Handler
 * and work it posts there runs only when the looper is idled. post makes one HttpURLConnection
 * exchange, and event reads one Server-Sent Event off a raw socket; both go through whileIdling.
 * The tests cover bearer checks, sessions and persisted settings, the SSE transport with its
 * endpoint event, and JSON-RPC error replies. The InertLocalServerSocket shadow gives the
 * local-socket listener a server socket that binds nothing.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InertLocalServerSocket.class)
public class McpServiceTest {
    /**
     * Refuses every script, drops sends and cancels, and gives an empty url, so script_handlers
     * lists no scripts; McpStdioBridgeTest reuses it.
     */
    static final ScriptMcp.Access NO_SCRIPTS = new ScriptMcp.Access() {
        @Override public boolean allowed(Object owner, String script) { return false; }
        @Override public void send(Object owner, JSONObject message) { }
        @Override public void cancel(Object owner, String script, String call) { }
        @Override public String url(Object owner) { return ""; }
    };

    /**
     * Both settings calls go straight to the given store, so a second service built on the same
     * store loads what the first one saved.
     */
    private static ScriptMcp service(ScriptStore store) {
        return new ScriptMcp(new Handler(Looper.getMainLooper()), NO_SCRIPTS, null, new ScriptMcp.SettingsStore() {
            @Override public McpSettings load() { return store.mcpSettings(); }
            @Override public void save(McpSettings settings) { store.saveMcpSettings(settings); }
        }, null);
    }

    /** Runs work on another thread, while this (main) thread runs what the server posts to it. */
    private static <T> T whileIdling(Callable<T> work) throws Exception {
        // A Supplier cannot throw checked exceptions, so failures are wrapped in a
        // RuntimeException and come back out of reply.get() inside an ExecutionException.
        CompletableFuture<T> reply = CompletableFuture.supplyAsync(() -> {
            try {
                return work.call();
            } catch (Exception error) {
                throw new RuntimeException(error);
            }
        });
        // Without idling, a reply the server posts to the main looper would never run and the
        // worker would block until its socket timed out; the 5 ms sleep keeps the loop from
        // spinning.
        while (!reply.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply.get();
    }

    /** One HTTP exchange in a session (or none): status, body and the session it names. */
    private static String[] post(String url, String authorization, String session, String body) throws Exception {
        return whileIdling(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // A null authorization sends no header at all, which is how the 401 case and the
            // query-token case are tested.
            if (authorization != null) connection.setRequestProperty("Authorization", authorization);
            if (session != null) connection.setRequestProperty("Mcp-Session-Id", session);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // For a status of 400 or more, getInputStream throws, so the error stream is read
            // instead; it can be null when there is no body, giving an empty string.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
            return new String[] {String.valueOf(status), new String(bytes, StandardCharsets.UTF_8),
                    connection.getHeaderField("Mcp-Session-Id")};
        });
    }

    /**
     * Same as above, without a session header, for initialize and for calls outside a session.
     */
    private static String[] post(String url, String authorization, String body) throws Exception {
        return post(url, authorization, null, body);
    }

    /** The next event on an SSE stream: its name and data. */
    private static String[] event(BufferedReader stream) throws Exception {
        return whileIdling(() -> {
            String name = null;
            String data = null;
            for (String line = stream.readLine(); !line.isEmpty() || data == null; line = stream.readLine()) {
                // 7 and 6 are the lengths of "event: " and "data: ".
                if (line.startsWith("event: ")) name = line.substring(7);
                if (line.startsWith("data: ")) data = line.substring(6);
            }
            return new String[] {name, data};
        });
    }

    /**
     * params is spliced in as raw JSON text, so rpc(2, "tools/list", "{}") gives
     * {"jsonrpc":"2.0","id":2,"method":"tools/list","params":{}}.
     */
    private static String rpc(int id, String method, String params) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}";
    }

    @Test
    public void httpServiceAnswersItsClientsAndKeepsItsSettings() throws Exception {
        ScriptStore store = new ScriptStore(RuntimeEnvironment.getApplication());
        ScriptMcp mcp = service(store);
        try {
            // Persistence is switched on before start, so start writes the enabled and persist
            // flags and the token that the store checks below.
            mcp.setPersistEnabled(true);
            mcp.start();
            assertTrue(mcp.enabled());
            String token = store.mcpSettings().token;
            assertTrue(store.mcpSettings().persist && store.mcpSettings().enabled);
            String url = "http://127.0.0.1:" + mcp.httpPort() + "/mcp";
            assertEquals(url + "?token=" + token, mcp.httpUrlWithToken());

            // Both a missing header and a wrong bearer token are refused before the body is read
            // as JSON-RPC.
            assertEquals("401", post(url, null, rpc(1, "initialize", "{}"))[0]);
            assertEquals("401", post(url, "Bearer wrong", rpc(1, "initialize", "{}"))[0]);
            String bearer = "Bearer " + token;
            // The requested protocol version is echoed back in the result, and the reply's
            // Mcp-Session-Id header names the session used by the later calls.
            String[] initialize = post(url, bearer, rpc(1, "initialize", "{\"protocolVersion\":\"2025-06-18\"}"));
            JSONObject initialized = new JSONObject(initialize[1]);
            assertEquals("2025-06-18", initialized.getJSONObject("result").getString("protocolVersion"));
            // Initialize alone makes the session count as one client.
            assertEquals(1, mcp.clientCount());
            String session = initialize[2];

            JSONObject tools = new JSONObject(post(url, bearer, session, rpc(2, "tools/list", "{}"))[1]);
            assertEquals(2, tools.getInt("id"));
            assertEquals("script_handlers", tools.getJSONObject("result").getJSONArray("tools").getJSONObject(0).getString("name"));
            JSONObject called = new JSONObject(post(url, bearer, session, rpc(3, "tools/call", "{\"name\":\"script_handlers\"}"))[1]);
            JSONObject content = called.getJSONObject("result");
            assertFalse(content.getBoolean("isError"));
            // The tool's text content is itself JSON; its scripts array is empty because
            // NO_SCRIPTS allows none.
            assertEquals(0, new JSONObject(content.getJSONArray("content").getJSONObject(0).getString("text"))
                    .getJSONArray("scripts").length());
        } finally {
            // Closing in finally frees the port even when an assertion fails, before the restored
            // service starts.
            mcp.close();
        }

        // A later start reads the stored settings back and serves with the same token.
        ScriptMcp restored = service(store);
        try {
            // A fresh service on the same store comes back enabled by restorePersisted, without
            // setPersistEnabled or start.
            restored.restorePersisted();
            assertTrue(restored.enabled());
            assertTrue(restored.httpUrlWithToken().endsWith("?token=" + store.mcpSettings().token));
        } finally {
            restored.close();
        }
    }

    @Test
    public void anSseSessionGetsItsEndpointAndItsRepliesOnTheStream() throws Exception {
        ScriptMcp mcp = service(new ScriptStore(RuntimeEnvironment.getApplication()));
        mcp.start();
        // A raw socket lets the test read the event stream line by line while the response stays
        // open.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), mcp.httpPort())) {
            // The token is taken from the URL's query, after "token=".
            String token = new URL(mcp.httpUrlWithToken()).getQuery().substring("token=".length());
            // Without a timeout, a missing event would hang the read forever instead of failing.
            socket.setSoTimeout(20_000);
            byte[] open = ("GET /sse HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: Bearer " + token
                    + "\r\nAccept: text/event-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.getOutputStream().write(open);
            BufferedReader stream = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // The status line is consumed here, so event() sees only the remaining headers and
            // then events.
            assertEquals("HTTP/1.1 200 OK", stream.readLine());
            String[] endpoint = event(stream);
            assertEquals("endpoint", endpoint[0]);
            // The endpoint event's data is a path on the same server, to which messages are
            // posted.
            String messages = "http://127.0.0.1:" + mcp.httpPort() + endpoint[1];

            // On this transport a post is only acknowledged with 202; its JSON-RPC reply arrives
            // as a message event on the stream, carrying the request's id.
            assertEquals("202", post(messages, "Bearer " + token, rpc(1, "initialize", "{}"))[0]);
            assertEquals(1, new JSONObject(event(stream)[1]).getInt("id"));
            assertEquals(1, mcp.clientCount());
            assertEquals("202", post(messages, "Bearer " + token, rpc(2, "tools/list", "{}"))[0]);
            String[] listed = event(stream);
            assertEquals("message", listed[0]);
            assertEquals("script_handlers", new JSONObject(listed[1]).getJSONObject("result").getJSONArray("tools")
                    .getJSONObject(0).getString("name"));
            // The messages endpoint checks the bearer token on its own and does not rely on the
            // stream's.
            assertEquals("401", post(messages, null, rpc(3, "tools/list", "{}"))[0]);

            // Each open stream holds a worker of its own, so four more streams are answered too.
            List<Socket> others = new ArrayList<>();
            try {
                // Each extra stream stays open while the next is opened, so all five are held at
                // once; only each status line is read.
                for (int i = 0; i < 4; i++) {
                    Socket other = new Socket(InetAddress.getLoopbackAddress(), mcp.httpPort());
                    others.add(other);
                    other.setSoTimeout(5_000);
                    other.getOutputStream().write(open);
                    assertEquals("HTTP/1.1 200 OK", new BufferedReader(
                            new InputStreamReader(other.getInputStream(), StandardCharsets.UTF_8)).readLine());
                }
            } finally {
                // Closing the extra sockets before mcp.close leaves only the first stream for the
                // outer finally.
                for (Socket other : others) other.close();
            }
        } finally {
            mcp.close();
        }
    }

    @Test
    public void protocolErrorsAreAnsweredAsJsonRpcErrors() throws Exception {
        ScriptMcp mcp = service(new ScriptStore(RuntimeEnvironment.getApplication()));
        try {
            mcp.start();
            // The URL carries the token in its query, so every post below sends no Authorization
            // header.
            String url = mcp.httpUrlWithToken();
            // Unparsable JSON gets HTTP 400 and JSON-RPC parse error -32700.
            String[] invalid = post(url, null, "{not json");
            assertEquals("400", invalid[0]);
            assertEquals(-32700, new JSONObject(invalid[1]).getJSONObject("error").getInt("code"));
            // Without the "jsonrpc" member the request is invalid, giving -32600.
            assertEquals(-32600, new JSONObject(post(url, null, "{\"id\":1,\"method\":\"ping\"}")[1])
                    .getJSONObject("error").getInt("code"));
            // A notification has no id, so it gets 202 and no reply.
            assertEquals("202", post(url, null, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}")[0]);
            // As on the local socket, tools wait for initialize.
            JSONObject early = new JSONObject(post(url, null, rpc(5, "tools/call", "{\"name\":\"script_handlers\"}"))[1]);
            assertEquals("Initialize first", early.getJSONObject("error").getString("message"));
            // Initialize with empty params still opens a session, whose id lets the next calls
            // reach method dispatch.
            String session = post(url, null, rpc(6, "initialize", "{}"))[2];
            // A method the server does not offer gives -32601.
            assertEquals(-32601, new JSONObject(post(url, null, session, rpc(4, "resources/list", "{}"))[1])
                    .getJSONObject("error").getInt("code"));
            // An unknown tool name is answered as a successful JSON-RPC result flagged isError,
            // not as an error object.
            JSONObject unknown = new JSONObject(post(url, null, session, rpc(7, "tools/call", "{\"name\":\"nope\"}"))[1]);
            assertTrue(unknown.getJSONObject("result").getBoolean("isError"));
        } finally {
            mcp.close();
        }
        // Once closed, the service reports itself disabled.
        assertFalse(mcp.enabled());
    }
}
