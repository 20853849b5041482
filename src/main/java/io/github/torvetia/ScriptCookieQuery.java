package io.github.torvetia;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class ScriptCookieQuery {
    private static final Set<String> FIELDS = Set.of("url", "domain", "name", "path", "secure", "session");

    final String domain, name, path;
    final Boolean secure, session;
    final URI url;
    final boolean domainOnly;
    /**
     * Combines script matching with the optional matcher; a null matcher accepts every URL.
     */
    private final Predicate<String> scope;

    ScriptCookieQuery(UserScript script, String pageUrl, Map<String, Object> options) {
        this(script, pageUrl, options, v -> true);
    }

    ScriptCookieQuery(UserScript script, String pageUrl, Map<String, Object> options, Predicate<String> cookieMatcher) {
        scope = url -> script.matches(url) && (cookieMatcher == null || cookieMatcher.test(url));
        for (var key : options.keySet()) {
            if (!FIELDS.contains(key)) throw new IllegalArgumentException("不支持的 Cookie 查询选项：" + key);
        }
        var rawUrl = string(options, "url");
        var rawDomain = string(options, "domain");
        domain = rawDomain == null ? null : normalizeDomain(rawDomain);
        name = string(options, "name");
        path = string(options, "path");
        secure = bool(options, "secure");
        session = bool(options, "session");
        domainOnly = rawUrl == null && domain != null;
        var target = domainOnly ? "https://" + domain + "/" : pageUrl;
        if (!domainOnly && rawUrl != null) {
            try {
                target = URI.create(pageUrl).resolve(rawUrl).toString();
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException("无效的 Cookie URL");
            }
        }
        url = UserScript.webUri(target);
        if (url == null || !scope.test(target)) throw new IllegalArgumentException("Cookie 目标必须符合脚本的匹配和排除规则");
    }

    static String string(Map<String, Object> options, String name) {
        if (!options.containsKey(name)) return null;
        var value = options.get(name);
        // Strings over 8192 characters fail with the same message as non-strings.
        if (!(value instanceof String text) || text.length() > 8192) {
            throw new IllegalArgumentException("Cookie " + name + " 必须是字符串");
        }
        return text;
    }

    static Boolean bool(Map<String, Object> options, String name) {
        if (!options.containsKey(name)) return null;
        var value = options.get(name);
        if (!(value instanceof Boolean bool)) throw new IllegalArgumentException("Cookie " + name + " 必须是布尔值");
        return bool;
    }

    /**
     * Strips one leading dot, requires the rest to come back unchanged (ignoring case) as the host
     * of an https URL with no port and no trailing dot, then lowercases it.
     */
    static String normalizeDomain(String value) {
        var domain = value.startsWith(".") ? value.substring(1) : value;
        var uri = UserScript.webUri("https://" + domain + "/");
        if (domain.isEmpty() || uri == null || !domain.equalsIgnoreCase(uri.getHost())
                || uri.getPort() != -1 || domain.endsWith(".")) {
            throw new IllegalArgumentException("无效的 Cookie domain");
        }
        return domain.toLowerCase(Locale.ROOT);
    }

    /**
     * Matches on a label boundary: "a.example.com" is under "example.com" but "badexample.com" is
     * not.
     */
    static boolean suffix(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * "/docs" matches "/docs" and "/docs/x" but not "/docsx"; "/docs/" matches "/docs/x".
     */
    static boolean pathMatches(String target, String cookiePath) {
        return target.equals(cookiePath) || target.startsWith(cookiePath)
                && (cookiePath.endsWith("/") || target.length() > cookiePath.length() && target.charAt(cookiePath.length()) == '/');
    }

    /**
     * expires is in seconds, while nowMillis is in milliseconds and is divided by 1000 before
     * comparing.
     */
    boolean includes(UserScript script, String name, String cookieDomain, String cookiePath, boolean cookieSecure, boolean persistent, double expires, boolean cookieSession, boolean partitioned, boolean sensitiveAccess, long nowMillis) {
        if (!scope.test(url.toString())) return false;
        // Skip restricted, partitioned, malformed and expired cookies
        if (persistent && !sensitiveAccess || partitioned || !Double.isFinite(expires) || !cookieSession && expires <= nowMillis / 1_000d) {
            return false;
        }
        var host = cookieDomain.startsWith(".") ? cookieDomain.substring(1) : cookieDomain;
        host = host.toLowerCase(Locale.ROOT);
        if (host.isEmpty() || cookiePath.isEmpty()) return false;
        if (!cookiePath.startsWith("/") || this.name != null && !this.name.equals(name)
                || this.path != null && !this.path.equals(cookiePath)
                || secure != null && secure != cookieSecure || session != null && session != cookieSession
                || this.domain != null && !suffix(host, this.domain)) {
            return false;
        }
        // With no real page URL, the cookie's own host and path are checked against the script
        // scope instead.
        if (domainOnly) return scope.test("https://" + host + cookiePath);
        var targetHost = url.getHost().toLowerCase(Locale.ROOT);
        var targetPath = url.getRawPath();
        if (targetPath == null || targetPath.isEmpty()) targetPath = "/";
        // A leading-dot domain also matches subdomains, otherwise only the exact host; Secure
        // cookies match only https targets.
        return (cookieDomain.startsWith(".") ? suffix(targetHost, host) : targetHost.equals(host))
                && (!cookieSecure || "https".equalsIgnoreCase(url.getScheme())) && pathMatches(targetPath, cookiePath);
    }
}
