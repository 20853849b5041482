/*
 * Turns an ad-block decision for an intercepted request into a Chrome DevTools Protocol Fetch
 * command and its parameters. create maps a rewrite, redirect, block or allow decision onto
 * Fetch.fulfillRequest, continueRequest or failRequest. A rewrite it cannot apply falls back to
 * allow, and a redirect it cannot apply falls back to block. strictBlock serves an HTML block
 * page, and responseModify rebuilds response headers for Fetch.continueResponse. The static checks
 * supportsModifiers, supportsQueryRewrite, queryRewrite and requestOrigin decide which path a
 * request may take, while AdBlockResourceResponse builds any substituted body.
 */
package io.github.torvetia;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable result whose four fields callers read directly; the private constructor means
 * instances come only from the static factories.
 */
final class AdBlockRequestAction {
    /**
     * CDP Fetch command to send, such as Fetch.fulfillRequest or Fetch.failRequest; params is its
     * argument object.
     */
    final String method;
    /**
     * Short label of what was done: rewritten, substituted, blocked, allowed or modified.
     */
    final String outcome;
    final JSONObject params;
    /**
     * Decision as finally applied, which can differ from the input, e.g. an allow record after a
     * failed rewrite, or action set to block after an unusable redirect.
     */
    final JSONObject decision;
    /**
     * Only these names may be stripped through removeHeaders in responseModify; any other
     * requested name is ignored, so a rule cannot drop, say, Content-Type.
     */
    private static final Set<String> REMOVABLE_RESPONSE_HEADERS = Set.of(
            "location", "refresh", "report-to", "set-cookie", "x-pingback", "link", "nel");

    private AdBlockRequestAction(String method, String outcome, JSONObject params, JSONObject decision) {
        this.method = method;
        this.outcome = outcome;
        this.params = params;
        this.decision = decision;
    }

    static AdBlockRequestAction create(
            String id, JSONObject request, JSONObject source, String origin
    ) throws Exception {
        // Reparsing the JSON text gives an independent copy, so the later put calls on decision
        // never alter the caller's source object.
        var decision = new JSONObject(source.toString());
        var params = new JSONObject().put("requestId", id);
        var action = decision.optString("action");
        if ("rewrite".equals(action)) {
            var replacement = decision.optString("rewriteURL");
            // Both checks must pass: the request kind must allow rewriting, and the new URL may
            // only drop query parameters from the old one; otherwise control falls through to
            // allow.
            if (supportsQueryRewrite(request)
                    && queryRewrite(request.optString("url"), replacement)) {
                // A top-level navigation is answered with a 307 to the shorter URL, marked
                // no-store so the redirect is not cached; other requests are continued against the
                // new URL.
                if ("main_frame".equals(request.optString("type"))) {
                    var headers = new JSONArray();
                    header(headers, "Location", replacement);
                    header(headers, "Cache-Control", "no-store");
                    return new AdBlockRequestAction("Fetch.fulfillRequest", "rewritten", params
                            .put("responseCode", 307).put("responseHeaders", headers).put("body", ""), decision);
                }
                return new AdBlockRequestAction("Fetch.continueRequest", "rewritten", params
                        .put("url", replacement), decision);
            }
            // Replacing decision and action here lets the allow branch at the end handle the
            // request, carrying the reason invalid-query-rewrite.
            decision = AdBlockSession.allow("invalid-query-rewrite");
            action = "allow";
        }
        if ("redirect".equals(action)) {
            var resource = AdBlockResources.get(decision.optString("redirectResource"));
            // Substitution needs a modifier-capable request, a known resource and a resource type
            // list containing the request type; main_frame is never modifier-capable, so
            // navigations are never substituted.
            if (supportsModifiers(request)
                    && resource != null
                    && resource.types.contains(request.optString("type"))) {
                // Range and If-Range are passed through so that, for example, a media request for
                // bytes=0-99 gets a 206 partial response; origin drives the CORS headers.
                var response = AdBlockResourceResponse.create(
                        resource.mime,
                        resource.content,
                        request.optString("method", "GET"),
                        origin,
                        request.optString("range"),
                        request.optString("ifRange"));
                var headers = new JSONArray();
                for (var header : response.headers().entrySet()) {
                    header(headers, header.getKey(), header.getValue());
                }
                return new AdBlockRequestAction("Fetch.fulfillRequest", "substituted", params
                        .put("responseCode", response.status())
                        .put("responseHeaders", headers)
                        .put("body", response.body()), decision);
            }
            // An unusable redirect becomes a block, with modifierStatus recording why, instead of
            // letting the request through.
            decision.put("action", "block").put("modifierStatus", "redirect-resource-not-applicable");
            action = "block";
        }
        // The request fails with error reason BlockedByClient; decision keeps any modifierStatus
        // set just above.
        if ("block".equals(action)) {
            return new AdBlockRequestAction("Fetch.failRequest", "blocked", params
                    .put("errorReason", "BlockedByClient"), decision);
        }
        // Any action other than allow that reaches here, including an empty or unknown one, is
        // continued unchanged but recorded as allow with reason invalid-decision.
        return new AdBlockRequestAction("Fetch.continueRequest", "allowed", params,
                "allow".equals(action) ? decision : AdBlockSession.allow("invalid-decision"));
    }

    /**
     * CDP expects responseHeaders as an array of name/value objects, which also allows repeated
     * names such as two Content-Security-Policy entries.
     */
    private static void header(JSONArray headers, String name, String value) throws Exception {
        headers.put(new JSONObject().put("name", name).put("value", value));
    }

    /**
     * Looks up a response event header by case-insensitive name and returns the first match met
     * while iterating the keys; an absent header gives an empty string, and a value longer than
     * 256 characters gives the marker invalid.
     */
    static String responseControl(JSONObject event, String name) {
        var headers = event.optJSONObject("headers");
        if (headers == null) return "";
        var keys = headers.keys();
        while (keys.hasNext()) {
            var key = keys.next();
            if (key.equalsIgnoreCase(name)) {
                var value = headers.optString(key);
                return value.length() <= 256 ? value : "invalid";
            }
        }
        return "";
    }

    /**
     * Builds a full HTML page in place of a blocked navigation, showing the site, the URL and the
     * matched rule, with a link to returnUrl.
     */
    static AdBlockRequestAction strictBlock(
            String id, String url, String returnUrl, JSONObject source
    ) throws Exception {
        var decision = new JSONObject(source.toString());
        // Every interpolated value is HTML-escaped because the URL, rule and return link are
        // inserted into element text and into an href attribute.
        var rule = escapeHtml(decision.optString("rule", ""));
        var site = escapeHtml(UserScript.site(url));
        var safeUrl = escapeHtml(url);
        var safeReturn = escapeHtml(returnUrl);
        // The rule paragraph is left out when the decision has no rule.
        var body = "<!doctype html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><meta "
                + "name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>已拦截"
                + "此页面</title><style>body{font-family:system-ui,sans-serif;max-width:560px;"
                + "margin:12vh auto;padding:20px;color:#202124;background:#f8f9fa;}.card{"
                + "background:#fff;border-radius:16px;padding:24px;box-shadow:0 2px 12px "
                + "rgba(0,0,0,.08);}h1{margin:0 0 12px;font-size:20px;color:#b3261e;}p{margin:8px "
                + "0;line-height:1.6;word-break:break-all;font-size:14px;color:#444746;}code{"
                + "background:#f1f3f4;padding:2px 6px;border-radius:6px;font-size:12px;}.btn{"
                + "display:inline-block;margin-top:16px;padding:10px 18px;border-radius:20px;"
                + "text-decoration:none;font-weight:600;font-size:14px;background:#1a73e8;color:#"
                + "fff;}</style></head><body><div class=\"card\"><h1>广告拦截已阻止访问此页面"
                + "</h1><p>站点：<code>" + site + "</code></p><p>网址："
                + safeUrl + "</p>" + (rule.isEmpty() ? "" : "<p>命中规则：<code>" + rule
                + "</code></p>") + "<a class=\"btn\" href=\"" + safeReturn
                + "\">临时放行此站点（10 分钟）</a></div></body></html>";
        var headers = new JSONArray();
        header(headers, "Content-Type", "text/html; charset=utf-8");
        header(headers, "Cache-Control", "no-store");
        header(headers, "Referrer-Policy", "no-referrer");
        header(headers, "Cross-Origin-Opener-Policy", "same-origin");
        // The page has no script, and this policy also forbids loading any, allowing only the
        // inline style block.
        header(headers, "Content-Security-Policy",
                "default-src 'none'; style-src 'unsafe-inline'; script-src 'none'");
        // Fetch.fulfillRequest takes the body Base64-encoded, so the UTF-8 bytes are encoded
        // instead of sending the text.
        var encoded = Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8));
        return new AdBlockRequestAction("Fetch.fulfillRequest", "blocked", new JSONObject()
                .put("requestId", id).put("responseCode", 200)
                .put("responseHeaders", headers).put("body", encoded), decision);
    }

    /**
     * True for C0 control characters (below 0x20, which includes CR and LF) and for DEL; such
     * values would break a header line, so callers skip them.
     */
    private static boolean containsControlChars(String value) {
        for (int i = 0; i < value.length(); i++) {
            var character = value.charAt(i);
            if (character < 0x20 || character == 0x7f) return true;
        }
        return false;
    }

    /**
     * Shorthand for a 200 response with no reason phrase.
     */
    static AdBlockRequestAction responseModify(
            String id,
            JSONArray sourceHeaders,
            JSONObject modifications,
            JSONObject source
    ) throws Exception {
        return responseModify(id, 200, "", sourceHeaders, modifications, source);
    }

    /**
     * Rebuilds the header list of an intercepted response: the original headers minus removed
     * ones, then one added header per CSP and Permissions-Policy entry; a null modifications
     * object only copies the headers.
     */
    static AdBlockRequestAction responseModify(
            String id,
            int status,
            String phrase,
            JSONArray sourceHeaders,
            JSONObject modifications,
            JSONObject source
    ) throws Exception {
        var decision = new JSONObject(source.toString());
        var removed = new HashSet<String>();
        var remove = modifications == null ? null : modifications.optJSONArray("removeHeaders");
        if (remove != null) for (var i = 0; i < remove.length(); i++) {
            // Names are trimmed and lower-cased, so " Set-Cookie " removes every set-cookie header
            // whatever its case in the response.
            var name = remove.optString(i).trim().toLowerCase(Locale.ROOT);
            if (!name.isEmpty() && REMOVABLE_RESPONSE_HEADERS.contains(name)) {
                removed.add(name);
            }
        }
        var responseHeaders = new JSONArray();
        if (sourceHeaders != null) for (var i = 0; i < sourceHeaders.length(); i++) {
            var header = sourceHeaders.optJSONObject(i);
            if (header == null) continue;
            var name = header.optString("name");
            // Names starting with a colon are HTTP/2 pseudo-headers such as :status and are
            // dropped, as are empty names.
            if (!name.isEmpty() && !name.startsWith(":")
                    && !removed.contains(name.toLowerCase(Locale.ROOT))) {
                responseHeaders.put(new JSONObject().put("name", name)
                        .put("value", header.optString("value")));
            }
        }
        var csp = modifications == null ? null : modifications.optJSONArray("csp");
        // Each policy becomes its own header and existing CSP headers stay, so an added policy can
        // only further restrict the page, since browsers enforce every CSP header.
        if (csp != null) for (var i = 0; i < csp.length(); i++) {
            var value = csp.optString(i).trim();
            if (!value.isEmpty() && !containsControlChars(value)) {
                header(responseHeaders, "Content-Security-Policy", value);
            }
        }
        var permissions = modifications == null ? null : modifications.optJSONArray("permissions");
        if (permissions != null) for (var i = 0; i < permissions.length(); i++) {
            var value = permissions.optString(i).trim();
            if (!value.isEmpty() && !containsControlChars(value)) {
                header(responseHeaders, "Permissions-Policy", value);
            }
        }
        // A status of zero or below falls back to 200.
        var params = new JSONObject().put("requestId", id)
                .put("responseCode", status > 0 ? status : 200)
                .put("responseHeaders", responseHeaders);
        // The phrase is sent only when known; an empty one is omitted rather than sent blank.
        if (phrase != null && !phrase.isEmpty()) params.put("responsePhrase", phrase);
        return new AdBlockRequestAction(
                "Fetch.continueResponse", "modified", params, decision);
    }

    /**
     * Ampersand is replaced first; doing it later would turn the &lt; produced for < into
     * &amp;lt;.
     */
    private static String escapeHtml(String value) {
        if (value == null) return "";
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Query rewriting is allowed for every modifier-capable request, and also for GET or HEAD
     * http(s) top-level navigations.
     */
    static boolean supportsQueryRewrite(JSONObject request) {
        if (supportsModifiers(request)) return true;
        var method = request.optString("method", "GET");
        var url = request.optString("url");
        return ("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method))
                && (url.startsWith("https://") || url.startsWith("http://"))
                && "main_frame".equals(request.optString("type"));
    }

    /**
     * Only GET or HEAD over http or https with one of the listed subresource types qualifies;
     * main_frame is absent, and a missing method counts as GET.
     */
    static boolean supportsModifiers(JSONObject request) {
        var method = request.optString("method", "GET");
        var url = request.optString("url");
        return ("GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method))
                && (url.startsWith("https://") || url.startsWith("http://"))
                && Set.of("script", "stylesheet", "image", "font", "media",
                        "xmlhttprequest", "sub_frame", "other")
                .contains(request.optString("type"));
    }

    // Accepts only a shorter URL that keeps everything but drops query parameters, in order.
    static boolean queryRewrite(String original, String replacement) {
        // A replacement that is empty or not strictly shorter can never be a pure parameter
        // removal.
        if (replacement.isEmpty() || replacement.length() >= original.length()) return false;
        try {
            var left = new URI(original);
            var right = new URI(replacement);
            // Everything except the query must match exactly in raw form, and the original must
            // have a query to remove from.
            if (!Objects.equals(left.getScheme(), right.getScheme())
                    || !Objects.equals(left.getRawAuthority(), right.getRawAuthority())
                    || !Objects.equals(left.getRawPath(), right.getRawPath())
                    || !Objects.equals(left.getRawFragment(), right.getRawFragment())
                    || left.getRawQuery() == null) return false;
            // Dropping the whole query is accepted.
            if (right.getRawQuery() == null) return true;
            var source = left.getRawQuery().split("&", -1);
            var target = right.getRawQuery().split("&", -1);
            var index = 0;
            for (var value : target) {
                while (index < source.length && !queryPart(source[index])
                        .equals(queryPart(value))) index += 1;
                if (index >= source.length) return false;
                index += 1;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Treats "key=" the same as "key".
    private static String queryPart(String value) {
        // Only a trailing equals sign is stripped: "key=" becomes "key", while "key=v" and "=v"
        // come back unchanged.
        var index = value.indexOf('=');
        return index == value.length() - 1 && index >= 0 ? value.substring(0, index) : value;
    }

    static String requestOrigin(JSONObject request) {
        var headers = request.optJSONObject("headers");
        if (headers == null) return "";
        var names = headers.keys();
        while (names.hasNext()) {
            var name = names.next();
            if (!name.equalsIgnoreCase("Origin")) continue;
            var origin = headers.optString(name);
            if (origin.equals("null")) return origin;
            if (origin.length() > 4096) return "";
            try {
                var uri = new URI(origin);
                if (!Set.of("http", "https").contains(uri.getScheme())
                        || uri.getHost() == null
                        || uri.getRawUserInfo() != null
                        || !uri.getRawPath().isEmpty()
                        || uri.getRawQuery() != null
                        || uri.getRawFragment() != null) return "";
                return origin;
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }
}
