/*
 * Loads url-pattern.js once into a GraalJS context. For every header and URL pair, its matches()
 * must give the same answer as UserScript.matches. A second test sets up all-URLs matching with
 * ScriptExclusions rules and a disabled site. There the script must agree with a check for a web
 * URI, the exclusions and UserScript.site. Each configuration is built on the Java side as JSON
 * and handed to the script as a JavaScript object.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * url-pattern.js, run in the build's JavaScript engine, decides as the Java matchers do. It runs in
 * Robolectric's class loader like the other GraalJS users, since GraalJS loads its native helper
 * into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlPatternScriptTest {
    /**
     * The URLs vary case, port, user info, scheme, underscore hosts, IPv6 and IPv4 hosts, percent
     * escapes, and non-ASCII hosts and paths.
     */
    private static final List<String> URLS = List.of(
            "https://www.example.com/", "http://example.com/path/page.html?q=1&x=A",
            "https://EXAMPLE.com:8443/Path/", "https://sub.deep.example.com/a/b", "https://example.org/x",
            "https://docs.test/b/index.html", "https://docs.test/c/", "https://docs.test/B/", "https://shop.example.com/cart",
            "https://user@example.com/", "ftp://example.com/", "https://my_host.example/", "https://example.com/a|b",
            "https://[::1]:8080/local", "https://192.168.1.1/admin", "https://example.co.uk/search?q=%E4%B8%AD",
            "https://caf\u00e9.example/", "https://example.com/\u4e2d\u6587?\u00e9");
    private static final List<String> HEADERS = List.of(
            "// @match https://*.example.com/*",
            "// @match *://example.*/path/*",
            "// @match <all_urls>\n// @exclude-match *://shop.example.com/*",
            "// @include https://docs.test/*\n// @exclude *://DOCS.test/c*",
            "// @include /^https:\\/\\/docs\\.test\\/(a|b)\\//\n// @exclude /\\/B\\//",
            "// @include /^https?://(www\\.)?example\\.(com|org)\\b/\n// @exclude /\\?.*x=a$/",
            "// @include /(?i)EXAMPLE\\.CO\\.UK\\/search\\?q=%e4/",
            "// @include /^https:\\/\\/\\[::1\\]:\\d+\\/|\\.1\\/adm/",
            "// @include *\u4e2d*\n// @match https://example.com/*",
            "// @include /(/");
    /**
     * Built once before all tests and closed after them, so both tests share one engine.
     */
    private static Context context;
    private static Value pattern;

    @BeforeClass
    public static void load() throws Exception {
        String source;
        try (InputStream in = UrlPatternScriptTest.class.getResourceAsStream("/io/github/torvetia/url-pattern.js")) {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Turning this option off silences GraalJS's warning about running without its optimizing
        // compiler.
        context = Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build();
        // The parentheses make the source evaluate as an expression, so its value is the object
        // whose matches member is called.
        pattern = context.eval("js", "(" + source + ")");
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    private static boolean script(JSONObject config, String url) {
        // The JSON text is evaluated in parentheses so that its braces read as an object literal,
        // not a block.
        return pattern.invokeMember("matches", context.eval("js", "(" + config + ")"), url).asBoolean();
    }

    @Test
    public void scriptPatternsAgreeWithUserScript() throws Exception {
        for (String header : HEADERS) {
            UserScript parsed = UserScript.parse("// ==UserScript==\n// @name t\n" + header + "\n// ==/UserScript==\n");
            // The script receives the parsed metadata together with the regex programs UserScript
            // prepared for it.
            JSONObject config = new JSONObject().put("info", new JSONObject(parsed.info()))
                    .put("regexPrograms", new JSONObject(parsed.regexPrograms()));
            for (String url : URLS) {
                assertEquals(header + " on " + url, parsed.matches(url), script(config, url));
            }
        }
    }

    @Test
    public void exclusionsAndDisabledSitesAgreeWithTheStore() throws Exception {
        // The rules cover a host wildcard with port 443, an http path prefix, a regex and an IPv4
        // host.
        ScriptExclusions exclusions = new ScriptExclusions(List.of("*://*.example.com:443/*", "http://example.com/path/*",
                "/docs\\.test\\/[bc]\\//", "https://192.168.1.1/*"));
        JSONObject config = new JSONObject()
                .put("info", new JSONObject().put("matches", new org.json.JSONArray().put("<all_urls>")))
                .put("excludeMatch", new org.json.JSONArray(exclusions.rules))
                .put("regexPrograms", new JSONObject(exclusions.regexPrograms()))
                .put("disabledSites", new org.json.JSONArray().put("example.org"));
        for (String url : URLS) {
            // The expected answer is that a script runs only on a web URI that no exclusion
            // matches and whose site is not example.org.
            boolean runs = UserScript.webUri(url) != null && !exclusions.matches(url) && !UserScript.site(url).equals("example.org");
            assertEquals(url, runs, script(config, url));
        }
    }
}
