/*
 * Turns a script's list of exclusion rules into normalized text and compiled matchers, and tests
 * page URLs against them. Each rule is either a regex handled by ScriptUrlPattern or a match
 * pattern split into scheme, host, optional port and path glob. The constructor normalizes and
 * deduplicates the rules, keeping first-occurrence order, and matches reports whether any compiled
 * rule accepts a URL. defaultRule builds a rule that covers one page plus anything after its path
 * and query.
 */
package io.github.torvetia;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 脚本级排除规则：URL 匹配规则或正则，规范化后用于匹配页面地址。 */
final class ScriptExclusions {
    static final int MAX_RULES = 256, MAX_BYTES = 64 * 1024;
    final List<String> rules;
    private final List<Rule> compiled;
    private static final Pattern PARTS = Pattern.compile(
        "^(\\*|https?)://([^/]+)(/.*)$", Pattern.CASE_INSENSITIVE);

    ScriptExclusions(List<String> rules) {
        // The count limit applies to the rules as given, before duplicates are dropped, while the
        // byte limit below counts only distinct normalized rules.
        if (rules.size() > MAX_RULES) throw new IllegalArgumentException(
            "每个脚本最多保存 " + MAX_RULES + " 条排除规则");
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        compiled = new ArrayList<>();
        int bytes = 0;
        for (String raw : rules) {
            Rule rule = new Rule(raw);
            if (!normalized.add(rule.text)) continue;
            bytes += rule.text.getBytes(StandardCharsets.UTF_8).length;
            if (bytes > MAX_BYTES) throw new IllegalArgumentException(
                "排除规则总大小不能超过 64 KiB");
            compiled.add(rule);
        }
        this.rules = Collections.unmodifiableList(new ArrayList<>(normalized));
    }

    static String normalize(String raw) { return new Rule(raw).text; }

    /**
     * Only regex rules appear here, keyed by their text, in rule order.
     */
    Map<String, int[][]> regexPrograms() {
        Map<String, int[][]> out = new LinkedHashMap<>();
        for (Rule rule : compiled) if (rule.regex != null)
            out.put(rule.text, rule.regex.program());
        return out;
    }

    boolean matches(String rawUrl) {
        URI uri = UserScript.webUri(rawUrl);
        if (uri == null) return false;
        try {
            for (Rule rule : compiled) if (rule.matches(uri)) return true;
        } catch (StackOverflowError e) { return true; }
        return false;
    }

    static String defaultRule(String rawUrl) {
        URI uri = UserScript.webUri(rawUrl);
        if (uri == null) throw new IllegalArgumentException("此页面不支持排除规则");
        String path = uri.getRawPath();
        return normalize(uri.getScheme() + "://" + uri.getRawAuthority()
            + (path == null || path.isEmpty() ? "/" : path)
            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + "*");
    }

    private static final class Rule {
        final String text, scheme, host, path;
        final boolean subdomains;
        final int port;
        final ScriptUrlPattern regex;
        Rule(String raw) {
            if (raw == null || raw.length() > 8192)
                throw new IllegalArgumentException("排除规则为空或超过 8192 个字符");
            String value = raw.trim();
            if (ScriptUrlPattern.isRegex(value)) {
                regex = new ScriptUrlPattern(value);
                text = value;
                scheme = "";
                host = "";
                port = -1;
                subdomains = false;
                path = null;
                return;
            } else regex = null;
            // <all_urls> is rewritten to the pattern for any scheme, host and path.
            if (value.equals("<all_urls>")) value = "*://*/*";
            if (value.isEmpty()
                    || value.chars().anyMatch(c -> Character.isWhitespace(c)
                            || Character.isISOControl(c))
                    || value.contains("#"))
                throw new IllegalArgumentException(
                    "规则不能包含空白或 # 片段，请使用 URL 匹配规则");
            Matcher m = PARTS.matcher(value);
            if (!m.matches())
                throw new IllegalArgumentException("规则格式应为 *://example.com/path/*");
            scheme = m.group(1).toLowerCase(Locale.ROOT);
            String authority = m.group(2);
            int colon = authority.lastIndexOf(':');
            String explicitPort = "";
            // Only a colon after the last ] marks a port, so [::1]:8080 gives port 8080 and [::1]
            // has none. Both * and no port mean any port, stored as -1.
            if (colon > authority.lastIndexOf(']')) {
                explicitPort = authority.substring(colon + 1);
                authority = authority.substring(0, colon);
                if (!explicitPort.equals("*") && (!explicitPort.matches("[0-9]{1,5}")
                        || Integer.parseInt(explicitPort) > 65535))
                    throw new IllegalArgumentException("端口应为 0–65535 或 *");
            }
            port = explicitPort.isEmpty() || explicitPort.equals("*") ? -1
                : Integer.parseInt(explicitPort);
            subdomains = authority.startsWith("*.");
            if (subdomains) authority = authority.substring(2);
            if (authority.equals("*") && !subdomains) host = "*";
            else {
                if (!authority.startsWith("[")) authority = ScriptDomains.ascii(authority);
                URI hostUri = UserScript.webUri("https://" + authority + "/");
                // The host must come back unchanged and without a port when parsed as part of a
                // URL, and *. wildcards are refused for authorities that ScriptDomains.ip accepts.
                if (hostUri == null || !authority.equalsIgnoreCase(hostUri.getHost())
                        || hostUri.getPort() != -1
                        || (subdomains && ScriptDomains.ip(authority)))
                    throw new IllegalArgumentException("无效的域名或通配方式");
                host = authority.toLowerCase(Locale.ROOT);
            }
            try {
                // Resolving the path against a fixed host percent-encodes non-ASCII chars; chars
                // that a URI rejects produce the error below.
                path = URI.create("https://example.test" + m.group(3)).toASCIIString()
                    .substring("https://example.test".length());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("路径中的特殊字符需要进行 URL 编码");
            }
            text = scheme + "://" + (subdomains ? "*." : "") + host
                + (port == -1 ? "" : ":" + port) + path;
        }

        boolean matches(URI uri) {
            if (regex != null) return regex.matches(uri.toString());
            if (!scheme.equals("*") && !scheme.equalsIgnoreCase(uri.getScheme())) return false;
            String actual = uri.getHost().toLowerCase(Locale.ROOT);
            // With *.example.com, both example.com and a.example.com match, but badexample.com
            // does not, because of the leading dot.
            if (!host.equals("*") && !host.equals(actual)
                    && (!subdomains || !actual.endsWith("." + host))) return false;
            int effective = uri.getPort() != -1 ? uri.getPort()
                : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
            if (port != -1 && port != effective) return false;
            String target = uri.getRawPath();
            if (target == null || target.isEmpty()) target = "/";
            // The path glob is tested against the path and query together.
            if (uri.getRawQuery() != null) target += "?" + uri.getRawQuery();
            return UserScript.matchGlob(this.path, target);
        }
    }
}
