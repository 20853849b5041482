/*
 * Runs a whole userscript in a GraalJS context against a fake page. ScriptStore saves the script,
 * and ScriptEngine's configuration and private runtime and bootstrap templates are filled into one
 * source and evaluated. The runtime object that the bootstrap announces through console.debug is
 * then pumped through ScriptBridgeWire. Each pump sends the queued replies and the last batch
 * number, then turns each request the runtime returns into store writes or a canned streamed xhr
 * answer for the next pump. The replies, wire and batch fields carry state from one pump to the
 * next within a test, so pumps must run in order.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The runtime ScriptEngine assembles, started by the early bootstrap as ScriptEarlyRuntime
 * fills it, runs in the build's JavaScript engine; its userscript's GM calls reach a bridge that
 * pulls them through ScriptBridgeWire and answers as ScriptEngine.handle does.
 */
@RunWith(RobolectricTestRunner.class)
public class UserscriptRuntimeTest {
    private static final String PAGE = "https://example.com/page";
    /**
     * Replies built while handling one pump's requests; they go out with the next exchange and are
     * cleared as its payload is built, so each is delivered once.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    /**
     * Every request the runtime emitted, across all pumps and in order; tests index into it, so
     * its order matters.
     */
    private final List<JSONObject> requests = new ArrayList<>();
    private ScriptStore store;
    private ScriptEngine engine;
    private Context js;
    /**
     * Last batch number the runtime reported, echoed in the next payload; it is 0 before the first
     * pump.
     */
    private long batch;
    /**
     * Exchange sequence, pre-incremented in pump so the first exchange is "1" and each one is
     * distinct.
     */
    private long wire;

    @Before
    public void start() throws Exception {
        store = new ScriptStore(RuntimeEnvironment.getApplication());
        engine = new ScriptEngine(RuntimeEnvironment.getApplication(), store);
        js = Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build();
        // Page globals for the bootstrap: window aliases globalThis, the document already reports
        // complete and visible, wake_binding counts wakes, and console.debug is replaced to
        // capture its arguments into announced.
        js.eval("js", "var window = globalThis, announced = null, wakes = 0;"
                + "var location = {href: '" + PAGE + "'}, performance = {timeOrigin: 1700000000000.5};"
                + "var document = {readyState: 'complete', visibilityState: 'visible'};"
                + "globalThis.wake_binding = function (token) { wakes++; };"
                + "console.debug = function () { announced = Array.prototype.slice.call(arguments); };");
    }

    @After
    public void stop() {
        js.close();
        engine.close();
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass is not found here.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // Fills the bootstrap as ScriptEarlyRuntime.Connection.source does for a content script.
    private String bootstrap(String id) throws Exception {
        // Empty excludeMatch, disabledSites and regexPrograms leave only the script's own match
        // rules to decide whether it runs.
        JSONObject config = engine.configuration(store.find(id), new ScriptNetwork.Cancellation());
        config.put("excludeMatch", new JSONArray()).put("disabledSites", new JSONArray())
                .put("regexPrograms", new JSONObject());
        Object early = field(engine, "early");
        // The instance token written here must equal the one pump sends and asserts, or exchanges
        // would not reach this runtime.
        String runtime = ((String) field(engine, "runtime")).replace("__CONFIG__",
                "\"__userscript_k\",\"instance-token\",[config],\"0.4.105\",{\"os\":\"android\"},"
                        + "{realm:\"content\",private:true,early:true,waitForDom:true,deferInstall:true,wake:notifyNative}");
        // The script config is turned into a quoted JSON string literal by JSONObject.quote and
        // passed through asciiJson before it is placed in the source.
        return ScriptSource.requireAscii(((String) field(early, "bootstrap"))
                .replace("__PAGE_WORLD__", "false").replace("__PAGE_PRIM_KEY__", "\"__cp_prim_k\"")
                .replace("__PAGE_STAGE_SECRET__", "\"stage\"").replace("__ANNOUNCE__", "\"announce-1\"")
                .replace("__WAKE_BINDING__", "\"wake_binding\"")
                .replace("__URL_PATTERN__", (String) field(early, "urlPattern"))
                .replace("__RUNTIME__", runtime)
                .replace("__SCRIPT_CONFIG__", ScriptSource.asciiJson(JSONObject.quote(config.toString()))));
    }

    private Value inject(String id) throws Exception {
        // The bootstrap announces by calling console.debug with the announce id, the page URL and
        // the runtime object; index 2 is that runtime, whose members the tests invoke.
        js.eval("js", bootstrap(id));
        Value announced = js.getBindings("js").getMember("announced");
        assertEquals("announce-1", announced.getArrayElement(0).asString());
        assertEquals(PAGE, announced.getArrayElement(1).asString());
        return announced.getArrayElement(2);
    }

    // One pump: the exchange through ScriptBridgeWire, the page's requests handled, replies kept.
    private JSONObject pump(Value runtime, String scriptId) throws Exception {
        return pump(runtime, scriptId, new JSONObject());
    }

    /**
     * Payload order: token, pending replies, other frames' values keyed by script id, last batch,
     * true, and an empty array.
     */
    private JSONObject pump(Value runtime, String scriptId, JSONObject values) throws Exception {
        JSONArray payload = new JSONArray().put("instance-token").put(new JSONArray(replies))
                .put(values).put(batch).put(true).put(new JSONArray());
        // Cleared only after being copied into the payload, so new replies made during this pump
        // wait for the next one.
        replies.clear();
        String[] answer = new String[1];
        // The wire asks the runtime by naming a function: it is invoked with the JSON arguments
        // and its result is stringified. answer[0] is read as soon as exchange returns, so the
        // message callback must already have run.
        ScriptBridgeWire.exchange("instance-token", Long.toString(++wire), payload, (function, args, result) -> {
            Object[] arguments = new Object[args.length()];
            for (int i = 0; i < arguments.length; i++) arguments[i] = args.opt(i);
            String text = runtime.invokeMember("stringify", runtime.invokeMember(function, arguments)).asString();
            js.eval("js", ""); // the page's microtasks run once the call returns, as in Chrome
            result.accept(text);
        }, message -> answer[0] = (String) message);
        JSONObject response = new JSONObject(answer[0]);
        assertEquals("instance-token", response.getString("token"));
        // Kept so the next payload acknowledges this batch.
        batch = response.getLong("batch");
        JSONArray sent = response.getJSONArray("requests");
        for (int i = 0; i < sent.length(); i++) {
            JSONObject request = sent.getJSONObject(i);
            requests.add(request);
            assertEquals(scriptId, request.getString("script"));
            JSONObject data = request.getJSONObject("data");
            String id = request.getString("id");
            // store.changeValues applies set and remove; valuePatch carries the store's cleaned
            // value for each key that was set, and a removed key gets no entry.
            if (request.getString("op").equals("values")) {
                JSONObject clean = store.changeValues(scriptId, data.getJSONObject("set"), data.getJSONArray("remove"));
                JSONObject patch = new JSONObject();
                for (java.util.Iterator<String> keys = data.getJSONObject("set").keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    patch.put(key, clean.get(key));
                }
                replies.add(new JSONObject().put("id", id).put("valuePatch", patch));
            } else if (request.getString("op").equals("xhr")) {
                JSONObject result = new JSONObject().put("status", 200).put("statusText", "OK").put("bodyStream", true)
                        .put("responseHeaders", "content-type: text/plain\r\n").put("finalUrl", data.getString("url"))
                        .put("mime", "text/plain");
                replies.add(new JSONObject().put("id", id).put("event", "xhrEvent").put("more", true)
                        .put("phase", "headers").put("sequence", 1).put("result", result));
                replies.add(new JSONObject().put("id", id).put("event", "xhrData").put("more", true).put("offset", 0)
                        .put("base64", Base64.getEncoder().encodeToString("h\u00e9llo".getBytes(StandardCharsets.UTF_8))));
                replies.add(new JSONObject().put("id", id).put("result", result).put("streamed", true));
            }
        }
        return response;
    }

    @Test
    public void valuesAndRequestsReachTheBridge() throws Exception {
        // GM_getValue falls back to 40, so count is stored as 40 + 2 = 42; onload later writes
        // status, text and count joined by colons.
        String id = store.save(null, "// ==UserScript==\n// @name runtime\n// @match https://example.com/*\n"
                + "// @grant GM_setValue\n// @grant GM_getValue\n// @grant GM_xmlhttpRequest\n// ==/UserScript==\n"
                + "GM_setValue('count', GM_getValue('count', 40) + 2);\n"
                + "GM_xmlhttpRequest({url: 'https://example.com/data', onload: function (r) {"
                + " GM_setValue('body', r.status + ':' + r.responseText + ':' + GM_getValue('count')); }});\n", true);
        Value runtime = inject(id);
        // Injecting alone already called wake_binding at least once.
        assertTrue(js.getBindings("js").getMember("wakes").asInt() > 0);
        // The onload write is only made after the xhr replies arrive in a later pump, so three
        // rounds are needed before it reaches the store.
        for (int round = 0; round < 3; round++) pump(runtime, id);
        JSONObject stored = store.values(id);
        // Values are stored wrapped as {"value":...}.
        assertEquals("{\"value\":42}", stored.getString("count"));
        assertEquals("{\"value\":\"200:h\u00e9llo:42\"}", stored.getString("body"));
        // Index 1 is the xhr, because the count write was requested first; no method was given, so
        // the runtime sent GET.
        JSONObject xhr = requests.get(1).getJSONObject("data");
        assertEquals("xhr", requests.get(1).getString("op"));
        assertEquals("GET", xhr.getString("method"));
        JSONObject snapshot = new JSONObject(runtime.invokeMember("stringify",
                runtime.invokeMember("snapshot", "instance-token")).asString());
        assertEquals("injected", snapshot.getJSONArray("scripts").getJSONObject(0).getString("status"));
        // A token other than the instance's gives no snapshot.
        assertTrue(runtime.invokeMember("snapshot", "someone-else").isNull());
    }

    @Test
    public void largeExchangesRemoteValuesAndMenus() throws Exception {
        String id = store.save(null, "// ==UserScript==\n// @name big\n// @match https://example.com/*\n"
                + "// @grant GM_setValue\n// @grant GM_addValueChangeListener\n// @grant GM_registerMenuCommand\n"
                + "// ==/UserScript==\n"
                + "GM_addValueChangeListener('shared', function (k, before, after, remote) {"
                + " GM_setValue('seen', after + ':' + remote); });\n"
                + "GM_registerMenuCommand('Fill', function () { GM_setValue('big', 'x'.repeat(700000)); });\n", true);
        Value runtime = inject(id);
        // command returns true for the registered "1:Fill", running its callback, and false for an
        // unknown id.
        assertTrue(runtime.invokeMember("command", id, "1:Fill").asBoolean());
        assertTrue(!runtime.invokeMember("command", id, "missing").asBoolean());
        // The answer carrying 700,000 characters comes back through readWire in two chunks.
        JSONObject answer = pump(runtime, id);
        // The wrapper adds 12 characters: {"value":" is 10 and "} is 2.
        assertEquals(700000 + 12, answer.getJSONArray("requests").getJSONObject(0)
                .getJSONObject("data").getJSONObject("set").getString("big").length());
        // Another frame's write arrives with the next exchange, whose payload is sent in chunks.
        String shared = "y".repeat(600000);
        // Another frame's write to shared arrives keyed by script id in the stored form; the
        // listener sees it with remote true and writes seen.
        pump(runtime, id, new JSONObject().put(id, new JSONObject().put("shared", "{\"value\":\"" + shared + "\"}")));
        // This further pump delivers the reply to the listener's write of seen.
        pump(runtime, id);
        assertEquals("{\"value\":\"" + shared + ":true\"}", store.values(id).getString("seen"));
    }

    @Test
    public void aScriptStaysOutOfPagesItDoesNotMatch() throws Exception {
        // The @match names example.org, which PAGE does not match, and the body throws if it ever
        // runs.
        String id = store.save(null, "// ==UserScript==\n// @name other\n// @match https://example.org/*\n"
                + "// ==/UserScript==\nthrow new Error('ran');\n", true);
        js.eval("js", bootstrap(id));
        // announced stays null: no runtime was announced and the script did not run.
        assertTrue(js.getBindings("js").getMember("announced").isNull());
    }
}
