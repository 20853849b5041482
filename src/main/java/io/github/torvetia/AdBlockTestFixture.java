/*
 * Serves canned HTTP replies for an ad-blocking test harness. The mutable mode picks which
 * filter-list variant the rules/ paths return. The page, frame and script paths supply content
 * that browser-side scripts use to check blocking, redirection, query rewriting, scriptlets and
 * element hiding. Each response call records a per-path hit count and the last If-None-Match
 * value, which hits and validator expose for assertions. Rule, frame and scriptlet bodies embed
 * root, so root must be set to a base URL ending in a slash before those paths are requested.
 */
package io.github.torvetia;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The volatile fields let a test thread switch mode, root or ready between requests, while the
 * concurrent maps absorb overlapping requests.
 */
final class AdBlockTestFixture {
    /**
     * The script runs inside a frame and records each check group as true, or false plus an error
     * message, then posts the result to the top window with any target origin. Network checks
     * expect allowed and exception fetches to return fixture-ok, the blocked fetch to fail with a
     * TypeError, and frame-rewrite?track=1&keep=2 to echo keep=2. They also expect the redirected
     * script not to set __frameOriginal, and each fetch or script load gives up after 6 seconds.
     * Cosmetic checks poll every 100 ms for up to 12 seconds.
     */
    private static final String FRAME_TEST =
            "(async()=>{\n" +
            "  const kind=new URL(location.href).searchParams.get('case'), result={adblockFilterFrame:kind,url:location.href};\n" +
            "  const check=(ok,message)=>{if(!ok)throw Error(message)};\n" +
            "  const run=async(name,fn)=>{try{await fn();result[name]=true}catch(e){result[name]=false;result[name+'Error']=String(e)}};\n" +
            "  const text=async(path)=>{const r=await fetch(path,{cache:'no-store',signal:AbortSignal.timeout(6000)});check(r.ok,'HTTP '+r.status);return r.text()};\n" +
            "  await run('network',async()=>{\n" +
            "    check(await text('frame-allowed?case='+kind)==='fixture-ok','normal request');\n" +
            "    check(await text('frame-exception?case='+kind)==='fixture-ok','exception');\n" +
            "    let blocked=false;try{await text('frame-blocked?case='+kind)}catch(e){blocked=e instanceof TypeError}\n" +
            "    check(blocked,'request not blocked');\n" +
            "    check(await text('frame-rewrite?track=1&keep=2')==='keep=2','query rewrite');\n" +
            "    await new Promise((resolve,reject)=>{const s=document.createElement('script');const t=setTimeout(()=>reject(Error('redirect timeout')),6000);\n" +
            "      s.onload=()=>{clearTimeout(t);resolve()};s.onerror=()=>{clearTimeout(t);reject(Error('redirect failed'))};s.src='frame-redirect.js';document.head.append(s)});\n" +
            "    check(!window.__frameOriginal,'original redirect source executed');\n" +
            "  });\n" +
            "  await run('cosmetics',async()=>{\n" +
            "    const d=document.createElement('div');d.className='ab-frame-dynamic';d.textContent='dynamic';document.body.append(d);\n" +
            "    const hidden=s=>getComputedStyle(document.querySelector(s)).display==='none',until=Date.now()+12000;\n" +
            "    while(!['.ab-frame-static','.ab-frame-dynamic','.ab-frame-procedural'].every(hidden)){\n" +
            "      check(Date.now()<until,'frame cosmetics timeout');await new Promise(r=>setTimeout(r,100));}\n" +
            "    check(!hidden('.ab-frame-keep'),'normal content hidden');\n" +
            "  });\n" +
            "  top.postMessage(result,'*');\n" +
            "})();\n";
    /**
     * NORMAL and UPDATED serve child rules version 1 and 2, FAILURE makes the child list 503, and
     * HTML serves it as text/html. CYCLE, TRAVERSAL, REDIRECT and DEPTH change what the root list
     * includes.
     */
    enum Mode { NORMAL, UPDATED, FAILURE, CYCLE, TRAVERSAL, REDIRECT, DEPTH, HTML }

    /**
     * Maps fixture paths to redirect resource names, and the child list emits one redirect rule
     * per entry. A direct request to any key returns original content, so a page can tell whether
     * the redirect happened.
     */
    static final Map<String, String> REDIRECTS = Map.ofEntries(
            Map.entry("sdk-gpt.js", "googletagservices-gpt"),
            Map.entry("sdk-ga.js", "google-analytics.com/analytics.js"),
            Map.entry("sdk-ima.js", "google-ima3"),
            Map.entry("sdk-ads.js", "googlesyndication-adsbygoogle"),
            Map.entry("empty-frame.html", "noopframe"),
            Map.entry("vast2.xml", "noopvast-2.0"),
            Map.entry("vast3.xml", "noopvast-3.0"),
            Map.entry("vast4.xml", "noopvast-4.0"),
            Map.entry("vmap.xml", "noopvmap-1.0"),
            Map.entry("silent.mp3", "noopmp3-0.1s"),
            Map.entry("silent-long.mp3", "noop-0.5s.mp3"),
            Map.entry("blank.mp4", "noopmp4-1s"));

    /**
     * Each returned path is a key of REDIRECTS; an unknown scenario yields an empty list.
     */
    static List<String> redirectPaths(String scenario) {
        return switch (scenario) {
            case "web_redirect_sdk" -> List.of("sdk-gpt.js", "sdk-ga.js",
                    "sdk-ima.js", "sdk-ads.js");
            case "web_redirect_media" -> List.of("silent.mp3", "silent-long.mp3",
                    "blank.mp4");
            case "web_redirect_range" -> List.of("blank.mp4");
            case "web_redirect_documents" -> List.of("empty-frame.html", "vast2.xml",
                    "vast3.xml", "vast4.xml", "vmap.xml");
            default -> Collections.emptyList();
        };
    }

    volatile Mode mode = Mode.NORMAL;
    volatile String root;
    volatile boolean ready;
    /**
     * Counts only the 304 replies for rules/root.txt.
     */
    final AtomicInteger parent304 = new AtomicInteger();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Holds the last If-None-Match seen per path, overwritten on every request and empty when the
     * header was absent.
     */
    private final Map<String, String> validators = new ConcurrentHashMap<>();
    private final String pageScript;

    AdBlockTestFixture(String pageScript) {
        this.pageScript = pageScript;
    }

    /**
     * A path that was never requested reports 0.
     */
    int hits(String path) {
        var value = hits.get(path);
        return value == null ? 0 : value.get();
    }

    /**
     * Returns an empty string both for a path never requested and for a request sent without the
     * header.
     */
    String validator(String path) {
        return validators.getOrDefault(path, "");
    }

    private Reply plain(int status, String body) {
        return new Reply(status, "text/plain; charset=utf-8", body, "");
    }

    /**
     * Paths come without a leading slash, such as rules/root.txt, and header names must be
     * lowercase because only the if-none-match key is looked up.
     */
    Reply response(String path, String query, Map<String, String> headers) {
        // Counting happens before any branch, so 304, 404 and 503 replies are counted too.
        hits.computeIfAbsent(path, ignored -> new AtomicInteger()).incrementAndGet();
        validators.put(path, headers.getOrDefault("if-none-match", ""));
        // Reading the volatile once keeps a concurrent mode change from mixing variants within one
        // reply.
        var currentMode = mode;
        if (path.equals("rules/root.txt")) {
            // Only these three modes may answer 304, and only when the client sends exactly
            // "parent-v1" with quotes. Other modes always resend the body, so the include target
            // is re-read.
            boolean cached = currentMode == Mode.NORMAL || currentMode == Mode.UPDATED
                    || currentMode == Mode.FAILURE;
            if (cached && "\"parent-v1\"".equals(headers.get("if-none-match"))) {
                parent304.incrementAndGet();
                return new Reply(304, "text/plain", "", "ETag: \"parent-v1\"\r\n");
            }
            // Example: in CYCLE mode the root list includes root.txt, that is itself.
            var included = switch (currentMode) {
                case TRAVERSAL -> "../secret.txt";
                case REDIRECT -> "redirect.txt";
                case DEPTH -> "depth0.txt";
                case CYCLE -> "root.txt";
                default -> "child.txt";
            };
            // The firefox branch includes inactive.txt, which falls to the 404 default. The mobile
            // branch hides .ab-keep and then excepts it with #@#, so that element should stay
            // visible.
            var parentRules = "!#if env_firefox\n!#include inactive.txt\n!#else\n"
                    + "!#include " + included + "\n!#endif\n"
                    + "!#if env_mobile\n127.0.0.1##.ab-static\n127.0.0.1##.ab-dynamic\n"
                    + "127.0.0.1##.ab-procedural:has-text(sponsor)\n"
                    + "127.0.0.1##.ab-keep\n127.0.0.1#@#.ab-keep\n!#endif";
            return new Reply(200, "text/plain; charset=utf-8", parentRules,
                    "ETag: \"parent-v1\"\r\n");
        }
        if (path.equals("rules/child.txt")) {
            if (currentMode == Mode.FAILURE) return plain(503, "Child unavailable");
            if (currentMode == Mode.HTML) {
                return new Reply(200, "text/html", "<html>error</html>", "");
            }
            // Any mode other than NORMAL that reaches here uses version 2. That changes both the
            // blocked path (blocked-v1 to blocked-v2) and the ETag (child-v1 to child-v2), letting
            // a test see that an update was applied.
            var version = currentMode == Mode.NORMAL ? 1 : 2;
            var scriptletFetch = URI.create(root).getRawPath() + "scriptlet-fetch";
            // The exception URL is first blocked and then allowed by the @@ rule. The
            // __adblockExcepted scriptlet is paired with a #@# exception, and the page expects
            // that variable to stay undefined.
            var childRules = "! Child rules\n"
                    + "|" + root + "blocked-v" + version + "$xmlhttprequest\n"
                    + "|" + root + "exception$xmlhttprequest\n"
                    + "@@|" + root + "exception$xmlhttprequest\n"
                    + "|" + root + "redirect.js$script,redirect=noop.js\n"
                    + "|" + root + "rewrite?$removeparam=track\n"
                    + "127.0.0.1,localhost##+js(set, __adblockEarly, true)\n"
                    + "127.0.0.1,localhost##+js(set, __adblockExcepted, true)\n"
                    + "127.0.0.1,localhost#@#+js(set-constant, __adblockExcepted, true)\n"
                    + "127.0.0.1,localhost##+js(set-local-storage-item, ab-scriptlet-ready, true)\n"
                    + "127.0.0.1##+js(json-prune, abAdField)\n"
                    + "127.0.0.1##+js(no-fetch-if, url:" + scriptletFetch + ")\n";
            for (var origin : List.of(root,
                    root.replace("://127.0.0.1:", "://localhost:"))) {
                childRules += "|" + origin + "frame-blocked$xmlhttprequest\n"
                        + "|" + origin + "frame-exception$xmlhttprequest\n"
                        + "@@|" + origin + "frame-exception$xmlhttprequest\n"
                        + "|" + origin + "frame-rewrite?$removeparam=track\n"
                        + "|" + origin + "frame-redirect.js$script,redirect=noop.js\n";
            }
            childRules += "127.0.0.1,localhost##.ab-frame-static\n"
                    + "127.0.0.1,localhost##.ab-frame-dynamic\n"
                    + "127.0.0.1,localhost##.ab-frame-procedural:has-text(sponsor)\n";
            for (var redirect : REDIRECTS.entrySet()) {
                childRules += "|" + root + redirect.getKey()
                        + "|$redirect=" + redirect.getValue() + "\n";
            }
            // No 304 path exists for the child list, so it is always sent in full.
            return new Reply(200, "text/plain; charset=utf-8", childRules,
                    "ETag: \"child-v" + version + "\"\r\n");
        }
        if (path.equals("rules/redirect.txt")) {
            // The Location points outside rules/, and this fixture has no escape.txt branch, so
            // following the redirect yields 404.
            return new Reply(302, "text/plain", "", "Location: " + root + "escape.txt\r\n");
        }
        if (path.startsWith("rules/depth") && path.endsWith(".txt")) {
            try {
                // Eleven characters skip rules/depth and the last four drop .txt. Example:
                // rules/depth3.txt gives 3 and a body including depth4.txt, so the chain never
                // ends on its own. rules/depth.txt or rules/depthx.txt gives a 404.
                var current = Integer.parseInt(path.substring(11, path.length() - 4));
                return plain(200, "!#include depth" + (current + 1) + ".txt");
            } catch (NumberFormatException e) {
                return plain(404, "Not found");
            }
        }
        if (REDIRECTS.containsKey(path)) {
            // Scripts set __originalAdScript so a page can detect that the unredirected original
            // ran.
            return path.endsWith(".js")
                    ? new Reply(200, "text/javascript", "window.__originalAdScript=true;", "")
                    : plain(200, "original-ad-content");
        }
        if (path.equals("churn-frame")) {
            return new Reply(200, "text/html; charset=utf-8",
                    "<!doctype html><html><head><meta charset=utf-8></head><body>"
                    + "<div class=ab-frame-static>churn</div>"
                    + "<script>void 0;</script></body></html>", "");
        }
        if (path.equals("filter-frame")) {
            // The case=cross check is a substring match. The nested frame asks for case=nested,
            // which embeds nothing further, so nesting stops at two levels.
            var crossFrame = query.contains("case=cross");
            return new Reply(200, "text/html; charset=utf-8",
                    "<!doctype html><html><head><meta charset=utf-8></head><body>"
                    + "<div class=ab-frame-static>广告</div>"
                    + "<div class=ab-frame-procedural>sponsor</div>"
                    + "<div class=ab-frame-keep>内容</div>"
                    + (crossFrame ? "<iframe src='" + root
                            + "filter-frame?case=nested'></iframe>" : "")
                    + "<script src=frame-filter.js></script></body></html>", "");
        }
        if (path.equals("scriptlet-frame")) {
            var frame = query.contains("case=cross") ? "cross"
                    : query.contains("case=nested") ? "nested" : "same";
            var html = "<!doctype html><html><head><meta charset=utf-8>"
                    + "<script>top.postMessage({adblockFrame:'" + frame
                    + "',url:location.href,early:window.__adblockEarly===true,"
                    + "excepted:window.__adblockExcepted===undefined,"
                    + "storage:localStorage.getItem('ab-scriptlet-ready')==='true'},'"
                    + URI.create(root).resolve("/").toString().replaceAll("/$", "")
                    + "');localStorage.removeItem('ab-scriptlet-ready');</script>"
                    + "</head><body>"
                    + (frame.equals("cross") ? "<iframe src='" + root
                            + "scriptlet-frame?case=nested'></iframe>" : "")
                    + "</body></html>";
            return new Reply(200, "text/html; charset=utf-8", html, "");
        }
        return switch (path) {
            // The inline script captures scriptlet effects before test.js runs, which shows
            // whether scriptlets were injected early.
            case "page" -> new Reply(200, "text/html; charset=utf-8", """
                    <!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'>\
                    <title>广告拦截自动测试</title><script>window.__adblockFirst={early:window.__adblockEarly===true,excepted:window.__adblockExcepted===undefined,storage:localStorage.getItem('ab-scriptlet-ready')==='true'};</script>\
                    <style>body{font:16px sans-serif;padding:24px}#status{white-space:pre-wrap}</style>\
                    <h2>广告拦截自动测试</h2><p id=status>正在等待过滤连接…</p>\
                    <div class=ab-static>静态测试元素</div><div class=ab-procedural>sponsor</div><div class=ab-keep>正常内容</div>\
                    <script src=test.js></script>""", "");
            // Serves the script passed to the constructor unchanged.
            case "test.js" -> new Reply(200, "application/javascript", pageScript, "");

            case "frame-filter.js" -> new Reply(200, "application/javascript",
                    FRAME_TEST, "");
            case "frame-redirect.js" -> new Reply(200, "text/javascript",
                    "window.__frameOriginal=true;", "");
            // Blocked paths still answer 200, so any failure the frame sees must come from the
            // blocker.
            case "frame-allowed", "frame-blocked",
                    "frame-exception" -> plain(200, "fixture-ok");
            // Returns the text after the first ?, or the whole query if none. Example: a
            // blocker-stripped ?keep=2 returns keep=2.
            case "frame-rewrite" -> plain(200, query.substring(query.indexOf('?') + 1));
            case "scriptlet-fetch" -> plain(200, "fixture-ok");
            case "redirect.js" -> new Reply(200, "application/javascript",
                    "window.__originalAdScript=true;", "");
            case "allowed", "blocked-v1", "blocked-v2", "exception" -> plain(200, "fixture-ok");
            case "rewrite" -> plain(200, query.substring(query.indexOf('?') + 1));
            // Reports the ready flag, which the fixture itself never sets.
            case "state" -> new Reply(200, "application/json", "{\"ready\":" + ready + "}", "");
            // Also covers unmatched rule paths such as rules/inactive.txt.
            default -> plain(404, "Not found");
        };
    }

    /** HTTP reply handed back by the fixture. */
    record Reply(int status, String type, String body, String headers) {

    }
}
