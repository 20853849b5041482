/*
 * Validates a script's request to set or delete a cookie and turns it into an unmodifiable
 * parameter map. The constructor checks the option keys for the chosen method. It resolves the
 * target URL through ScriptCookieQuery, so the same match and exclusion rules apply. For "set" it
 * then checks the name, value, domain, path, Secure, SameSite and prefix rules before filling the
 * map. Every failed check throws IllegalArgumentException, so a constructed instance holds only
 * validated parameters.
 */
package io.github.torvetia;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class ScriptCookieMutation {
    /**
     * Option keys accepted for "set"; any other key throws before any other work is done.
     */
    private static final Set<String> SET_FIELDS = Set.of("url", "name", "value", "domain", "path", "secure", "httpOnly", "sameSite", "expirationDate");
    private static final Set<String> DELETE_FIELDS = Set.of("url", "name");

    final String method;
    final boolean allowHttpOnly;
    /**
     * For delete this holds only "name"; for set it also holds domain, path, value, secure and
     * httpOnly, plus sameSite and expires when given.
     */
    final Map<String, Object> parameters;
    final URI url;
    final String name;
    final boolean httpOnly;

    ScriptCookieMutation(String method, UserScript script, String pageUrl, Map<String, Object> options, Predicate<String> cookieMatcher, boolean allowHttpOnly) {
        if (!"set".equals(method) && !"delete".equals(method)) throw new IllegalArgumentException("未知的 Cookie 操作");
        this.method = method;
        this.allowHttpOnly = allowHttpOnly;
        var allowed = "set".equals(method) ? SET_FIELDS : DELETE_FIELDS;
        for (var key : options.keySet()) {
            if (!allowed.contains(key)) throw new IllegalArgumentException("不支持的 Cookie " + method + " 选项：" + key);
        }
        // Only "url" is forwarded because the query constructor rejects set-only keys such as
        // "value"; that constructor also throws when the target lies outside the script's scope.
        var queryOptions = new LinkedHashMap<String, Object>();
        if (options.containsKey("url")) queryOptions.put("url", options.get("url"));
        url = new ScriptCookieQuery(script, pageUrl, queryOptions, cookieMatcher).url;
        var resolvedName = ScriptCookieQuery.string(options, "name");
        if (resolvedName == null && "delete".equals(method)) throw new IllegalArgumentException("删除 Cookie 必须指定 name");
        // A set without a name uses the empty string as its name.
        name = resolvedName == null ? "" : resolvedName;
        var result = new LinkedHashMap<String, Object>();
        result.put("name", name);
        if ("delete".equals(method)) {
            this.httpOnly = false;
            parameters = Collections.unmodifiableMap(result);
            return;
        }
        // httpOnly must be assigned first because authorize reads the field.
        this.httpOnly = Boolean.TRUE.equals(ScriptCookieQuery.bool(options, "httpOnly"));
        authorize(script, cookieMatcher, allowHttpOnly);
        var value = ScriptCookieQuery.string(options, "value");
        if (value == null) value = "";
        if (invalidText(name) || name.indexOf('=') >= 0 || invalidText(value)) {
            throw new IllegalArgumentException("Cookie 名称或值包含无效字符");
        }
        var host = url.getHost().toLowerCase(Locale.ROOT);
        var rawDomain = ScriptCookieQuery.string(options, "domain");
        var explicitDomain = rawDomain != null && !rawDomain.isEmpty();
        URI scopeUri;
        String domain;
        String modelDomain;
        // Without a domain the cookie stays host-only under the bare host. An explicit domain must
        // be the host or a parent of it. IP and localhost domains must equal the host exactly. A
        // domain with no registrable part throws. Any other domain gets a leading dot, e.g. domain
        // "example.com" for host "a.example.com" gives ".example.com".
        if (!explicitDomain) {
            scopeUri = url;
            modelDomain = domain = host;
        } else {
            modelDomain = domain = ScriptCookieQuery.normalizeDomain(rawDomain);
            if (!ScriptCookieQuery.suffix(host, domain)) throw new IllegalArgumentException("Cookie domain 必须属于目标 URL");
            if (ScriptDomains.ip(domain) || "localhost".equals(domain)) {
                if (!host.equals(domain)) throw new IllegalArgumentException("无效的 Cookie domain");
                scopeUri = url;
            } else if (ScriptDomains.registrable(domain).isEmpty()) {
                throw new IllegalArgumentException("不能为公共后缀设置 Cookie");
            } else {
                modelDomain = "." + domain;
                scopeUri = url;
            }
        }
        var rawPath = ScriptCookieQuery.string(options, "path");
        var path = rawPath == null || rawPath.isEmpty() ? defaultPath(scopeUri) : rawPath;
        if (!path.startsWith("/") || invalidText(path)) throw new IllegalArgumentException("无效的 Cookie path");
        // The port is only kept when the cookie is bound to the exact target host
        var port = scopeUri.getPort() == -1 || explicitDomain && !host.equals(domain) ? "" : ":" + scopeUri.getPort();
        var scopeUrl = scopeUri.getScheme().toLowerCase(Locale.ROOT) + "://" + domain + port + path;
        if (!script.matches(scopeUrl) || cookieMatcher != null && !cookieMatcher.test(scopeUrl)) {
            throw new IllegalArgumentException("Cookie domain 或 path 超出脚本匹配范围");
        }
        var secureOption = ScriptCookieQuery.bool(options, "secure");
        var scheme = scopeUri.getScheme();
        var httpsScope = "https".equalsIgnoreCase(scheme);
        // Secure defaults to whether the scope is HTTPS; an explicit true on an http scope throws.
        var secure = secureOption == null ? httpsScope : secureOption;
        if (secure && !httpsScope) throw new IllegalArgumentException("非 HTTPS 网址不能设置 Secure Cookie");
        var sameSite = ScriptCookieQuery.string(options, "sameSite");
        // "no_restriction" is stored as SameSite=None, which is only accepted together with
        // Secure.
        if ("no_restriction".equals(sameSite) && !secure) throw new IllegalArgumentException("SameSite=None Cookie 必须设置 Secure");
        var lowerName = name.toLowerCase(Locale.ROOT);
        // Prefix checks use the lowercased name, so "__SECURE-id" is treated like "__Secure-id".
        if (lowerName.startsWith("__secure-") && (!secure || !httpsScope)) throw new IllegalArgumentException("__Secure- Cookie 必须用于 HTTPS 且设置 Secure");
        if (lowerName.startsWith("__host-") && (!secure || !httpsScope || explicitDomain || !"/".equals(path))) {
            throw new IllegalArgumentException("__Host- Cookie 必须用于 HTTPS、无 domain、path=/ 且设置 Secure");
        }
        if ((lowerName.startsWith("__http-") || lowerName.startsWith("__host-http-")) && (!httpsScope || !secure || !this.httpOnly)) {
            throw new IllegalArgumentException("__Http- Cookie 必须用于 HTTPS 且设置 Secure 与 HttpOnly");
        }
        result.put("domain", modelDomain);
        result.put("path", path);
        result.put("value", value);
        result.put("secure", secure);
        result.put("httpOnly", this.httpOnly);
        // Unknown values throw; "unspecified" leaves the sameSite key out entirely.
        if (sameSite != null) switch (sameSite) {
            case "unspecified" -> {}
            case "no_restriction" -> result.put("sameSite", "None");
            case "lax" -> result.put("sameSite", "Lax");
            case "strict" -> result.put("sameSite", "Strict");
            default -> throw new IllegalArgumentException("无效的 Cookie sameSite");
        }
        if (options.containsKey("expirationDate")) {
            var expiration = options.get("expirationDate");
            if (!(expiration instanceof Number number) || !Double.isFinite(number.doubleValue())) {
                throw new IllegalArgumentException("Cookie expirationDate 必须是有限的秒数");
            }
            // Negative times are clamped to zero, e.g. -5 becomes 0.0; NaN, infinities and
            // non-numbers were rejected above.
            result.put("expires", Math.max(0d, number.doubleValue()));
        }
        parameters = Collections.unmodifiableMap(result);
    }

    /**
     * Reads this.url and this.httpOnly, so it can only run after the constructor has set both
     * fields.
     */
    void authorize(UserScript script, Predicate<String> cookieMatcher, boolean allowHttpOnly) {
        if (!script.matches(url.toString()) || cookieMatcher != null && !cookieMatcher.test(url.toString())) {
            throw new IllegalArgumentException("Cookie 目标必须符合脚本的匹配和排除规则");
        }
        if (httpOnly && !allowHttpOnly) throw new IllegalArgumentException("请先在全局和脚本设置中允许访问 HttpOnly Cookie");
    }

    /**
     * Returns the directory part of the raw path, e.g. "/a/b/c" gives "/a/b"; "/page", an empty
     * path or a null path give "/".
     */
    private static String defaultPath(URI uri) {
        var rawPath = uri.getRawPath();
        var index = rawPath == null ? -1 : rawPath.lastIndexOf('/');
        return index <= 0 ? "/" : rawPath.substring(0, index);
    }

    /**
     * True for control characters, DEL, ';', or leading or trailing whitespace (trim also strips
     * control characters), e.g. " x" is invalid.
     */
    private static boolean invalidText(String value) {
        for (var i = 0; i < value.length(); i++) {
            var ch = value.charAt(i);
            if (ch < 0x20 || ch == 0x7f || ch == ';') return true;
        }
        return !value.equals(value.trim());
    }
}
