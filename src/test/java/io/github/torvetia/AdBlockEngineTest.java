/*
 * Drives one AdBlockEngine through request matching, cosmetic and scriptlet plans, rule counting
 * and the compiled-list cache. The engine is prepared once for the whole class from a config and
 * two rule lists, and each engine call returns a future that the tests await for up to 30 seconds.
 * The first list pulls in a child document through a conditional include. The rule counts asserted
 * later include the child's rules, so its else branch is the one taken. The scriptlet and
 * element-picker tests run the bundled JavaScript resources in a GraalVM context, with a minimal
 * set of page globals written in the test.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * The bundled engine, prepared through AdBlockEngine as AdBlockService prepares it, on the
 * JavaScriptSandbox stand-in: requests, cosmetic filters, scriptlets and the compiled-list cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockEngineTest {
    /**
     * Serves as both the list's id and its final URL, and is what a detailed match reports as the
     * source of a rule.
     */
    private static final String LIST = "https://lists.test/rules/parent.txt";
    private static AdBlockEngine.Factory factory;
    private static AdBlockEngine engine;
    /**
     * Shared by the class-level prepare and by the cache test's second engine, so that engine can
     * find what the first one compiled.
     */
    private static AdBlockCompiledCache cache;
    /**
     * Temporary directory for the compiled lists; the cache test expects exactly one entry in it.
     */
    private static File cacheDir;

    /**
     * Builds the list input. The parent list carries the text of its included child.txt under
     * documents, keyed by URL, so the include is resolved from this array. The user-rules list
     * ends with two rules that cannot be used as written: one has an unknown option and one has
     * broken syntax.
     */
    static JSONArray lists() throws Exception {
        // The stylesheet must keep .ad-static and drop .keep, which is both hidden and excepted
        // here. The procedural rule is what fills the plan's procedural array.
        String parent = "!#if env_firefox\n!#include inactive.txt\n!#else\n!#include child.txt\n!#endif\n"
                + "example.com##.ad-static\nexample.com##.keep\nexample.com#@#.keep\n"
                + "example.com##.ab-procedural:has-text(sponsor)\n";
        String child = "||ads.test^\n|https://example.com/exception$xmlhttprequest\n"
                + "@@|https://example.com/exception$xmlhttprequest\n"
                + "|https://example.com/sdk-ga.js|$redirect=google-analytics.com/analytics.js\n"
                + "example.com##+js(set, __adblockEarly, true)\nexample.com##+js(set, __adblockExcepted, true)\n"
                + "example.com#@#+js(set-constant, __adblockExcepted, true)\n";
        return new JSONArray()
                .put(new JSONObject().put("id", LIST).put("finalURL", LIST).put("trusted", true).put("text", parent)
                        .put("documents", new JSONArray().put(new JSONObject()
                                .put("url", "https://lists.test/rules/child.txt")
                                .put("finalURL", "https://lists.test/rules/child.txt").put("text", child))))
                .put(new JSONObject().put("id", "user-rules").put("trusted", true).put("text", "||tracker.test^\n||bad.test^$no-such-option\n||bad[[rule$$$unknownoption=zz\n"));
    }

    /**
     * Sets filtering on with no subscriptions and no disabled sites; its one custom rule repeats
     * the first line of the user-rules list.
     */
    static JSONObject config() throws Exception {
        return new JSONObject().put("version", 1).put("enabled", true).put("subscriptions", new JSONArray())
                .put("customRules", "||tracker.test^\n").put("disabledSites", new JSONArray());
    }

    /**
     * Runs once for the class, so every test shares this prepared engine and the cache file it
     * wrote.
     */
    @BeforeClass
    public static void prepare() throws Exception {
        cacheDir = Files.createTempDirectory("compiled").toFile();
        cache = new AdBlockCompiledCache(cacheDir, "test");
        factory = new AdBlockEngine.Factory(RuntimeEnvironment.getApplication());
        engine = factory.create();
        // Preparing compiles the lists into cacheDir, and theCompiledCacheIsFilledAndReused relies
        // on that entry.
        engine.prepare(config(), lists(), null, cache);
    }

    @AfterClass
    public static void close() {
        // The engine is closed before the factory that created it.
        engine.close();
        factory.close();
    }

    /**
     * Matches a GET subresource of example.com without rule details, waiting up to 30 seconds for
     * the result.
     */
    private static JSONObject match(String url, String type) throws Exception {
        JSONObject request = new JSONObject().put("url", url).put("type", type).put("method", "GET")
                .put("originURL", "https://example.com/").put("topURL", "https://example.com/");
        return engine.match(request, false).get(30, TimeUnit.SECONDS);
    }

    @Test
    public void requestsAreBlockedAllowedExceptedAndRedirected() throws Exception {
        JSONObject blocked = match("https://ads.test/banner.js", "script");
        assertEquals("block", blocked.getString("action"));
        // A blocked result names the rule text that decided it.
        assertEquals("||ads.test^", blocked.getString("rule"));
        // With details, a match names the rule's list, included document and line.
        JSONObject request0 = new JSONObject().put("url", "https://example.com/exception").put("type", "xmlhttprequest")
                .put("originURL", "https://example.com/").put("topURL", "https://example.com/");
        JSONObject origin = engine.match(request0, true).get(30, TimeUnit.SECONDS).getJSONArray("origins").getJSONObject(0);
        assertEquals(LIST, origin.getString("source"));
        assertEquals("https://lists.test/rules/child.txt", origin.getString("resource"));
        assertEquals(3, origin.getInt("line"));
        // Blocked by the rule from the user-rules list.
        assertEquals("block", match("https://tracker.test/t.gif", "image").getString("action"));
        // No rule covers this URL, so it is allowed.
        assertEquals("allow", match("https://example.com/app.js", "script").getString("action"));
        JSONObject excepted = match("https://example.com/exception", "xmlhttprequest");
        assertEquals("allow", excepted.getString("action"));
        assertEquals("exception", excepted.getString("reason"));

        JSONObject request = new JSONObject().put("url", "https://example.com/sdk-ga.js").put("type", "script")
                .put("method", "GET");
        JSONObject redirected = match("https://example.com/sdk-ga.js", "script");
        // The redirect match becomes a response action for paused request r1. Its body comes back
        // base64-encoded in params.body and must be the analytics resource named by $redirect.
        AdBlockRequestAction action = AdBlockRequestAction.create("r1", request, redirected, "");
        assertEquals("substituted", action.outcome);
        String body = new String(Base64.getDecoder().decode(action.params.getString("body")));
        assertTrue(body, body.contains("GoogleAnalyticsObject"));
    }

    @Test
    public void cosmeticAndScriptletFiltersFollowTheHost() throws Exception {
        JSONObject plan = engine.cosmetic(new JSONObject().put("url", "https://www.example.com/")
                .put("documentId", "d1").put("hashes", new JSONArray())).get(30, TimeUnit.SECONDS);
        String css = plan.getJSONArray("css").join("\n");
        assertTrue(css, css.contains(".ad-static") && !css.contains(".keep"));
        // Procedural rules come as task lists; the first task of the first rule is the has-text
        // operator.
        assertEquals("has-text", plan.getJSONArray("procedural").getJSONObject(0)
                .getJSONArray("tasks").getJSONArray(0).getString(0));
        String elsewhere = engine.cosmetic(new JSONObject().put("url", "https://other.test/")
                .put("documentId", "d2").put("hashes", new JSONArray())).get(30, TimeUnit.SECONDS)
                .getJSONArray("css").join("\n");
        // Rules scoped to example.com must not reach an unrelated host.
        assertTrue(elsewhere, !elsewhere.contains(".ad-static"));

        // MAIN must carry the __adblockEarly scriptlet and leave out the excepted
        // __adblockExcepted one.
        String program = engine.scriptletsForHost("www.example.com").get(30, TimeUnit.SECONDS).getString("MAIN");
        assertTrue(program, program.contains("__adblockEarly") && !program.contains("__adblockExcepted"));
        // A host with no scriptlet rules still gets the MAIN key, holding an empty program.
        assertEquals("", engine.scriptletsForHost("other.test").get(30, TimeUnit.SECONDS).getString("MAIN"));

        // The picker's saved element becomes a rule for the page's host, added to the user's rules.
        JSONObject saved = engine.appendRule("||tracker.test^\n", "https://www.example.com/news", ".banner")
                .get(30, TimeUnit.SECONDS);
        assertEquals("www.example.com##.banner", saved.getString("rule"));
        // The new rule is appended after the given custom rules, and each rule ends in a newline.
        assertEquals("||tracker.test^\nwww.example.com##.banner\n", saved.getString("customRules"));
    }

    @Test
    public void theRulesAreCountedByKind() {
        // Counted from the lists: five network rules (ads.test, the exception pair, the redirect,
        // tracker.test), four cosmetic rules, and three scriptlet rules. The two unusable user
        // rules are the two diagnostics.
        assertEquals(5, engine.status.optInt("networkRules"));
        assertEquals(4, engine.status.optInt("cosmeticRules"));
        assertEquals(3, engine.status.optInt("scriptletRules"));
        assertEquals(2, engine.status.optInt("diagnosticCount"));
    }

    /** The scriptlet bootstrap, filled as AdBlockScriptlets fills it, run for a page or a frame. */
    private static Value scriptletReport(String program, String disabledSite, String url, String topOrigin) throws Exception {
        // key names the global the bootstrap reports under, which is read back as __report below.
        // Exactly one disabled site is listed.
        JSONObject config = new JSONObject().put("key", "__report").put("enabled", true).put("root", "")
                .put("disabledSites", new JSONArray().put(disabledSite));
        // __CONFIG__ is replaced first, so the program inserted afterwards is never scanned for
        // the config placeholder.
        String bootstrap = AdBlockEngine.resource("scriptlet-bootstrap.js")
                .replace("__CONFIG__", config.toString()).replace("__PROGRAM__", program);
        // WarnInterpreterOnly is turned off so GraalVM does not warn that it runs without a
        // compiler.
        Context context = Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build();
        // The page's globals as far as the bootstrap reads them; URL only as far as it takes a host.
        context.eval("js", "var window = globalThis; var document = {};"
                + "var URL = function (address) { this.hostname = address.split('/')[2]; };"
                + "var location = {href: " + JSONObject.quote(url) + ", hostname: " + JSONObject.quote(java.net.URI.create(url).getHost())
                + ", ancestorOrigins: "
                + (topOrigin == null ? "[]" : "[" + JSONObject.quote(topOrigin) + "]") + "};");
        context.eval("js", bootstrap);
        // Reads the report object that the bootstrap left in the global named by key.
        return context.eval("js", "__report");
    }

    @Test
    public void scriptletsDoNotRunWhereTheTopSiteIsDisabled() throws Exception {
        String program = engine.scriptletsForHost("www.example.com").get(30, TimeUnit.SECONDS).getString("MAIN");
        Value disabled = scriptletReport(program, "www.example.com", "https://www.example.com/", null);
        assertEquals("done", disabled.getMember("state").asString());
        // invoked and errors are summed, so a scriptlet that throws in these bare globals still
        // counts as having run. The state done shows that the bootstrap finished while running
        // none.
        assertEquals(0, disabled.getMember("invoked").asInt() + disabled.getMember("errors").asInt());
        // A frame is judged by its top document's host, and only that exact host is disabled.
        Value frame = scriptletReport(program, "www.example.com", "https://frame.test/", "https://www.example.com");
        // The frame's own host, frame.test, is not listed; the scriptlets stay off only because of
        // its top origin.
        assertEquals(0, frame.getMember("invoked").asInt() + frame.getMember("errors").asInt());
        Value parentListed = scriptletReport(program, "example.com", "https://www.example.com/", null);
        // Listing the parent domain does not disable its subdomain, so the scriptlets run.
        assertTrue(parentListed.getMember("invoked").asInt() + parentListed.getMember("errors").asInt() > 0);
    }

    @Test
    public void thePageRefusesToSaveAnEmptyOrDocumentSelector() throws Exception {
        Context context = Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build();
        // Builds a DOM with only html and body. querySelectorAll finds each of them by its own tag
        // name and finds nothing for any other selector, and send is a no-op binding.
        context.eval("js", "var html = {}, body = {}; var location = {href: 'https://example.com/article'};"
                + "var document = {documentElement: html, body: body, addEventListener: function () {},"
                + "  removeEventListener: function () {}, querySelectorAll: function (selector) {"
                + "    return selector === 'body' ? [body] : selector === 'html' ? [html] : []; }};"
                + "globalThis.send = function () {};");
        // install defines the page object read on the next line, tied to the send binding.
        context.eval("js", AdBlockEngine.resource("page.js") + "\nChromeAdblockPage.install('send', 'page');");
        Value page = context.eval("js", "page");
        // Each pair is a selector to refuse and the message expected once the picker is active:
        // the empty selector, and body, which would hide the whole page.
        for (String[] refused : new String[][] {{"", "选择器为空，请重新选择元素"}, {"body", "不能隐藏整个页面，请选择更具体的元素"}}) {
            try {
                // Before start, every save fails with the same not-started message, whatever the
                // selector.
                page.invokeMember("action", "save", refused[0]);
                fail("saving \"" + refused[0] + "\" before the picker starts");
            } catch (PolyglotException notActive) {
                // pickerMessage extracts the user-facing message from the exception text.
                assertEquals("请先点击网页选择一个元素", AdBlockPanels.pickerMessage(notActive.getMessage()));
            }
            page.invokeMember("action", "start");
            try {
                page.invokeMember("action", "save", refused[0]);
                fail("saving \"" + refused[0] + "\"");
            } catch (PolyglotException error) {
                assertEquals(refused[1], AdBlockPanels.pickerMessage(error.getMessage()));
            }
            // cancel makes the picker inactive again, so the next pass's first save again fails as
            // not started.
            page.invokeMember("action", "cancel");
        }
        // Only this test's context is closed here.
        context.close();
    }

    @Test
    public void theCompiledCacheIsFilledAndReused() throws Exception {
        // The class-level prepare compiled all the lists into a single cache file.
        assertEquals(1, cacheDir.list().length);
        try (AdBlockEngine second = factory.create()) {
            second.prepare(config(), lists(), null, cache);
            // With the same config and lists, the second engine reads the one compiled entry,
            // counted as a single hit.
            assertEquals(1, second.lastCacheHits);
            JSONObject request = new JSONObject().put("url", "https://ads.test/x").put("type", "image")
                    .put("originURL", "https://example.com/").put("topURL", "https://example.com/");
            // Rules loaded from the cache still block requests.
            assertEquals("block", second.match(request, false).get(30, TimeUnit.SECONDS).getString("action"));
        }
    }
}
