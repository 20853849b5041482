/*
 * Turns stored cookies into a request Cookie header and Set-Cookie response headers into storage
 * maps, applying scheme, domain, path, SameSite and name-prefix rules. Two addresses are same-site
 * when their schemes match and their hosts are equal or share a non-empty registrable domain.
 * header and response both drop names and values containing control, non-ASCII or ';' characters,
 * and enforce count and size limits by throwing. shadowsSecure compares a stored map by name,
 * overlapping domain and path.
 */
package io.github.torvetia;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

final class ScriptRequestCookies {
    /**
     * expires is in seconds, compared against now / 1000; a session cookie ignores it, but it must
     * still be finite.
     */
    static final class Stored {
        final String name;
        final String value;
        final String domain;
        final String path;
        final String sameSite;
        final boolean secure;
        final boolean session;
        final boolean partitioned;
        final double expires;

        Stored(String name, String value, String domain, String path, String sameSite, boolean secure,
                boolean session, boolean partitioned, double expires) {
            this.name = name;
            this.value = value;
            this.domain = domain;
            this.path = path;
            this.sameSite = sameSite;
            this.secure = secure;
            this.session = session;
            this.partitioned = partitioned;
            this.expires = expires;
        }
    }

    static boolean sameSite(String url, String site) {
        URI left = UserScript.webUri(url), right = UserScript.webUri(site);
        if (left == null || right == null || !left.getScheme().equalsIgnoreCase(right.getScheme())) return false;
        String a = left.getHost().toLowerCase(Locale.ROOT), b = right.getHost().toLowerCase(Locale.ROOT);
        if (a.equals(b)) return true;
        String ra = ScriptDomains.registrable(a), rb = ScriptDomains.registrable(b);
        return !ra.isEmpty() && ra.equals(rb);
    }

    /**
     * An empty string passes.
     */
    private static boolean invalidValue(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < 0x20 || value.charAt(i) >= 0x7f || value.charAt(i) == ';') return true;
        }
        return false;
    }

    /**
     * stored must hold String values under "domain" and "path". Leading dots are stripped, and the
     * domains overlap when either is a suffix of the other per ScriptCookieQuery.suffix.
     */
    static boolean shadowsSecure(Map<String, Object> stored, String name, String domain, String path) {
        String storedDomain = ((String) stored.get("domain")).replaceFirst("^\\.", "");
        String newDomain = domain.replaceFirst("^\\.", "");
        return name.equals(stored.get("name")) && (ScriptCookieQuery.suffix(newDomain, storedDomain)
                || ScriptCookieQuery.suffix(storedDomain, newDomain)) && ScriptCookieQuery.pathMatches((String) stored.get("path"), path);
    }

    /**
     * now is in milliseconds, while cookie expiry is in seconds.
     */
    static String header(List<Stored> cookies, String url, String site, long now) {
        URI uri = UserScript.webUri(url);
        if (uri == null) throw new IllegalArgumentException("无效的 Cookie 请求地址");
        String host = uri.getHost().toLowerCase(Locale.ROOT), path = uri.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        boolean secureSite = sameSite(url, site), https = uri.getScheme().equalsIgnoreCase("https");
        List<Stored> matches = new ArrayList<>();
        for (Stored c : cookies) {
            String domain = c.domain.toLowerCase(Locale.ROOT);
            // A leading dot means any host ending in the domain matches; without it only the exact
            // host does.
            boolean wildcard = domain.startsWith(".");
            if (wildcard) domain = domain.substring(1);
            // A non-session cookie is kept only while expires > now / 1000; for example now 5000
            // gives 5.0, so expires 5.0 is dropped and 5.5 kept. Cross-site requests receive only
            // cookies that are SameSite=None and Secure.
            if (!c.partitioned && Double.isFinite(c.expires) && (c.session || !(c.expires <= now / 1000.0))
                    && (!c.secure || https) && !domain.isEmpty() && (wildcard ? ScriptCookieQuery.suffix(host, domain) : host.equals(domain))
                    && c.path.startsWith("/") && ScriptCookieQuery.pathMatches(path, c.path)
                    && (secureSite || c.sameSite.equalsIgnoreCase("None") && c.secure)
                    && !invalidValue(c.name) && !invalidValue(c.value) && !c.name.contains("=")) {
                matches.add(c);
                // Exceeding 512 matches fails the whole request instead of truncating.
                if (matches.size() > 512) throw new IllegalArgumentException("请求 Cookie 数量超过 512");
            }
        }
        // Longer paths come first; List.sort is stable, so equal lengths keep their stored order.
        matches.sort(Comparator.<Stored>comparingInt(c -> c.path.length()).reversed());
        StringBuilder out = new StringBuilder();
        for (Stored c : matches) {
            if (out.length() > 0) out.append("; ");
            out.append(c.name).append('=').append(c.value);
            // The check runs after each append, so the header fails as soon as it passes 65536
            // characters.
            if (out.length() > 64 * 1024) throw new IllegalArgumentException("请求 Cookie 超过 64 KiB");
        }
        return out.toString();
    }

    /**
     * Each map holds name, value, domain, path, secure, httpOnly and sameSite, plus expires in
     * seconds only for persistent cookies; HttpUrl.get throws on an invalid url.
     */
    static List<Map<String, Object>> response(List<String> headers, String url, String site) {
        // A batch over 128 headers or 64 KiB of UTF-8 is rejected whole, whereas a single header
        // over 4096 bytes is skipped below.
        if (headers.size() > 128 || headers.stream().mapToInt(s -> s.getBytes(StandardCharsets.UTF_8).length).sum() > 64 * 1024) {
            throw new IllegalArgumentException("响应 Cookie 过多");
        }
        HttpUrl request = HttpUrl.get(url);
        List<Map<String, Object>> result = new ArrayList<>();
        for (String header : headers) {
            if (header.getBytes(StandardCharsets.UTF_8).length > 4096) continue;
            Cookie c = Cookie.parse(request, header);
            if (c == null || c.name().isEmpty() || invalidValue(c.name()) || invalidValue(c.value())) continue;
            // SameSite, Partitioned, an explicit Domain and a literal root Path are read from the
            // raw header; index 0 is the name=value pair and is skipped.
            String[] attrs = header.split(";");
            // Lax applies when SameSite is absent or unrecognised, and the last SameSite attribute
            // wins.
            String sameSite = "Lax";
            boolean partitioned = false, rootPath = false, explicitDomain = false;
            for (int i = 1; i < attrs.length; i++) {
                String[] part = attrs[i].trim().split("=", 2);
                String key = part[0].trim();
                if (key.equalsIgnoreCase("Partitioned")) partitioned = true;
                if (key.equalsIgnoreCase("Domain")) explicitDomain = true;
                if (key.equalsIgnoreCase("Path") && part.length == 2) rootPath = part[1].trim().equals("/");
                if (key.equalsIgnoreCase("SameSite") && part.length == 2) {
                    sameSite = switch (part[1].trim().toLowerCase(Locale.ROOT)) {
                        case "strict" -> "Strict";
                        case "none" -> "None";
                        default -> "Lax";
                    };
                }
            }
            // Drops partitioned cookies, Secure cookies from HTTP, SameSite=None without Secure,
            // and cross-site cookies other than None. Name prefixes are matched
            // case-insensitively: __Host- needs Secure, HTTPS, no Domain and Path=/, and __Http-
            // or __Host-Http- also need HttpOnly. A __Host-Http- name must pass the __Host- rule
            // as well.
            if (partitioned || c.secure() && !request.isHttps()
                    || sameSite.equals("None") && !c.secure()
                    || !sameSite(url, site) && !sameSite.equals("None")
                    || c.name().toLowerCase(Locale.ROOT).startsWith("__secure-") && !(c.secure() && request.isHttps())
                    || c.name().toLowerCase(Locale.ROOT).startsWith("__host-")
                    && !(c.secure() && request.isHttps() && !explicitDomain && rootPath && c.path().equals("/"))
                    || (c.name().toLowerCase(Locale.ROOT).startsWith("__http-")
                    || c.name().toLowerCase(Locale.ROOT).startsWith("__host-http-"))
                    && !(request.isHttps() && c.secure() && c.httpOnly())
                    || !c.hostOnly() && ScriptDomains.registrable(c.domain()).isEmpty()) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", c.name());
            item.put("value", c.value());
            // A leading dot marks a domain cookie, matching the suffix rule in header.
            item.put("domain", c.hostOnly() ? c.domain() : "." + c.domain());
            item.put("path", c.path());
            item.put("secure", c.secure());
            item.put("httpOnly", c.httpOnly());
            item.put("sameSite", sameSite);
            // OkHttp expiry is in milliseconds; it is converted to seconds and clamped at zero.
            if (c.persistent()) item.put("expires", Math.max(0d, c.expiresAt() / 1000.0));
            result.add(item);
        }
        return result;
    }
}
