package io.github.torvetia;

import android.app.Activity;

import org.chromium.chrome.browser.tab.TabImpl;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chrome's side, for tests whose path reaches it: a tab (TabImpl) with its contents in a tab
 * model, the resolver members that lead there (as ChromeHostResolver.prepare would have found
 * them in Chrome's dex), and a DevTools peer on loopback that LoopbackLocalSocket connects
 * Chrome's local socket to.
 */
final class ChromeStandIn {
    static final class Contents {
        public boolean isIncognito() {
            return false;
        }

        public boolean isDestroyed() {
            return false;
        }

        public Object getMainFrame() {
            return null;
        }
    }

    static final class Model {
        final List<TabImpl> tabs = new ArrayList<>();

        public int getCount() {
            return tabs.size();
        }

        public Object getTabAt(int index) {
            return tabs.get(index);
        }
    }

    static final class Selector {
        final Model model = new Model();

        public Object getModel(boolean incognito) {
            return model;
        }
    }

    private static Activity activity;
    private static Selector selector;

    public static Activity activityOf(Object contents) {
        return activity;
    }

    public static Object tabSelector() {
        return selector;
    }

    public static Object activityTab() {
        return selector.model.tabs.get(0);
    }

    /** A tab in activity's window, and the members that find it from its contents. */
    static TabImpl tab(Activity window, int id) throws Exception {
        activity = window;
        selector = new Selector();
        TabImpl tab = new TabImpl(new Contents(), id);
        tab.url = new org.chromium.url.GURL("https://example.com/");
        selector.model.tabs.add(tab);
        Field spec = org.chromium.url.GURL.class.getDeclaredField("a");
        spec.setAccessible(true);
        resolve(Map.of(
                "activity_from_contents", ChromeStandIn.class.getMethod("activityOf", Object.class),
                "tab_selector", ChromeStandIn.class.getMethod("tabSelector"),
                "selector_model", Selector.class.getMethod("getModel", boolean.class),
                "activity_tab", ChromeStandIn.class.getMethod("activityTab"),
                "main_frame", Contents.class.getMethod("getMainFrame"),
                "url_spec", spec));
        return tab;
    }

    @SuppressWarnings("unchecked")
    static void resolve(Map<String, Member> found) throws Exception {
        Field members = ChromeHostResolver.class.getDeclaredField("members");
        members.setAccessible(true);
        Map<String, Member> all = new HashMap<>((Map<String, Member>) members.get(null));
        all.putAll(found);
        members.set(null, all);
        Field ready = ChromeHostResolver.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.set(null, true);
    }

    /**
     * Chrome's DevTools server on loopback: /json/list names the tab as a page target, and its
     * page WebSocket answers each command with what answer returns for it.
     */
    interface Answer {
        /**
         * The result of one command, or null to send no reply now (an event added may be that
         * reply, later); events it adds are sent after the reply.
         */
        JSONObject to(String method, JSONObject params, List<JSONObject> events) throws Exception;
    }

    static final class DevTools implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        final List<JSONObject> commands = new java.util.concurrent.CopyOnWriteArrayList<>();

        DevTools(int tabId, Answer answer) throws IOException {
            LoopbackLocalSocket.port = server.getLocalPort();
            Thread thread = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket socket = server.accept()) {
                        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                        OutputStream out = socket.getOutputStream();
                        String request = DevToolsWireTest.head(in);
                        if (request.startsWith("GET /json/list ")) {
                            byte[] body = ("[{\"id\":\"" + tabId + "\",\"type\":\"page\"}]").getBytes(StandardCharsets.UTF_8);
                            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                            out.write(body);
                            continue;
                        }
                        DevToolsWireTest.switchProtocols(request, out);
                        while (true) {
                            JSONObject command = new JSONObject(DevToolsWireTest.message(in));
                            commands.add(command);
                            List<JSONObject> events = new ArrayList<>();
                            JSONObject params = command.optJSONObject("params");
                            JSONObject result = answer.to(command.getString("method"),
                                    params == null ? new JSONObject() : params, events);
                            if (result != null) {
                                byte[] reply = new JSONObject().put("id", command.getInt("id"))
                                        .put("result", result).toString().getBytes(StandardCharsets.UTF_8);
                                DevToolsWireTest.frame(out, 0x81, reply, 0, reply.length);
                            }
                            for (JSONObject event : events) {
                                byte[] bytes = event.toString().getBytes(StandardCharsets.UTF_8);
                                DevToolsWireTest.frame(out, 0x81, bytes, 0, bytes.length);
                            }
                        }
                    } catch (Exception closedOrDone) {
                        // The client closed its socket, or the peer was closed.
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
