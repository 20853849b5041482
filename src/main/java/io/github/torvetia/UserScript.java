/*
 * Parses the metadata block at the top of a userscript into lists of values per key, checks it,
 * and decides which http or https pages the script applies to. parse strips a leading BOM and
 * calls metadata, which scans lines up to the closing marker. The private constructor then reads
 * first values through one. It throws on a missing name, missing targets or a malformed @match
 * rule, and records softer problems in limitations. @include and @exclude rules are compiled into
 * ScriptUrlPattern objects once, while @match and @exclude-match strings are parsed again on each
 * matches call through matchRule, matchHost and matchGlob.
 */
package io.github.torvetia;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Greasemonkey/UserScript metadata parser and URL matcher. */
public final class UserScript {
    /**
     * The limit is counted in UTF-8 bytes, so a script of 6 million three-byte characters (18 MiB)
     * is refused even though its length is only 6 million chars.
     */
    public static final int MAX_BYTES = 16 * 1024 * 1024;
    private static final Pattern META = Pattern.compile("^\\s*//\\s*@([\\w-]+)(?:\\s+(.*))?$");
    private static final Pattern MATCH = Pattern.compile("^(\\*|https?)://([^/]+)(/.*)$");
    public static final Set<String> GRANTS =
        Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "none",
            "unsafeWindow",
            "GM_info", "GM.info",
            "GM_addStyle", "GM.addStyle",
            "GM_registerMenuCommand", "GM.registerMenuCommand",
            "GM_unregisterMenuCommand", "GM.unregisterMenuCommand",
            "GM_getValue", "GM.getValue",
            "GM_setValue", "GM.setValue",
            "GM_deleteValue", "GM.deleteValue",
            "GM_listValues", "GM.listValues",
            "GM_getValues", "GM.getValues",
            "GM_setValues", "GM.setValues",
            "GM_deleteValues", "GM.deleteValues",
            "GM_addValueChangeListener", "GM.addValueChangeListener",
            "GM_removeValueChangeListener", "GM.removeValueChangeListener",
            "GM_xmlhttpRequest", "GM.xmlHttpRequest", "GM.xmlhttpRequest",
            "GM_getResourceText", "GM.getResourceText",
            "GM_getResourceURL", "GM.getResourceUrl", "GM.getResourceURL", "GM_getResourceUrl",
            "GM_addElement", "GM.addElement",
            "GM_log", "GM.log",
            "GM_setClipboard", "GM.setClipboard",
            "GM_openInTab", "GM.openInTab",
            "GM_getTab", "GM.getTab",
            "GM_saveTab", "GM.saveTab",
            "GM_getTabs", "GM.getTabs",
            "GM_mcp", "GM.mcp",
            "GM_cookie", "GM.cookie",
            "GM_download", "GM.download",
            "GM_notification", "GM.notification",
            "window.onurlchange",
            "window.close", "window.focus")));

    public final String source;
    public final Map<String, List<String>> metadata;
    /**
     * First value of each key, defaulting to an empty string, or to document-idle for run-at.
     */
    public final String name, namespace, version, description, runAt;
    private final boolean validPatterns;
    /**
     * Non-fatal problems found during construction; the script is still built when this list is
     * not empty.
     */
    public final List<String> limitations;
    private final List<ScriptUrlPattern> includes = new ArrayList<>();
    private final List<ScriptUrlPattern> excludes = new ArrayList<>();
    /**
     * Compiled programs of include and exclude patterns, keyed by their raw text. The same text
     * under both keys keeps one entry, the last one put.
     */
    private final Map<String, int[][]> regexPrograms = new LinkedHashMap<>();

    private UserScript(String s, Map<String, List<String>> meta) {
        source = s;
        metadata = Collections.unmodifiableMap(meta);
        // These reads go through one, which needs metadata to be assigned on the line above first.
        name = one("name", "");
        namespace = one("namespace", "");
        version = one("version", "");
        description = one("description", "");
        runAt = one("run-at", "document-idle");
        if (name.trim().isEmpty()) throw new IllegalArgumentException("缺少 @name");
        if (name.length() > 200 || namespace.length() > 500)
            throw new IllegalArgumentException("脚本名称或命名空间过长");
        // Safe default: never silently become global when a script omits targets.
        if (values("match").isEmpty() && values("include").isEmpty())
            throw new IllegalArgumentException("必须声明 @match 或 @include，避免意外作用于所有网站");
        // Only include/exclude compile failures clear this flag; bad @match rules throw below
        // instead of being recorded.
        boolean safe = true;
        for (String k : Arrays.asList("match", "exclude-match")) {
            // validateMatch throws on the first bad @match or @exclude-match, so such scripts fail
            // to parse at all.
            for (String p : values(k)) validateMatch(p);
        }
        List<String> bad = new ArrayList<>();
        if (!Arrays.asList("document-start", "document-body", "document-end", "document-idle").contains(runAt))
            bad.add("@run-at " + runAt);
        // @unwrap is reported as a limitation whatever its value.
        for (String k : Arrays.asList("unwrap")) if (meta.containsKey(k)) bad.add("@" + k);
        // @grant none combined with any other grant, even a second none, is recorded as a
        // limitation.
        if (values("grant").contains("none") && values("grant").size() > 1)
            bad.add("@grant none 不能与其他权限混用");
        // An absent @inject-into is accepted. A present one must be exactly content, page or auto,
        // so an empty value is reported.
        if (meta.containsKey("inject-into") && !Arrays.asList("content", "page", "auto").contains(one("inject-into", "")))
            bad.add("@inject-into " + one("inject-into", ""));
        for (String k : Arrays.asList("include", "exclude")) {
            for (String p : values(k)) {
                try {
                    ScriptUrlPattern pattern = new ScriptUrlPattern(p);
                    (k.equals("include") ? includes : excludes).add(pattern);
                    // Patterns whose program() is null add no entry here.
                    if (pattern.program() != null) regexPrograms.put(p, pattern.program());
                } catch (IllegalArgumentException | StackOverflowError e) {
                    bad.add("@" + k + "：" +
                            (e.getMessage() == null ? "规则过于复杂" : e.getMessage()));
                    safe = false;
                }
            }
        }
        validPatterns = safe;
        limitations = Collections.unmodifiableList(bad);
    }

    /**
     * Explicit content always gives false. Explicit page or an unsafeWindow grant gives true. auto
     * without unsafeWindow gives false here and is reported by autoWorld.
     */
    public boolean pageWorld() {
        String mode = one("inject-into", "");
        if (mode.equals("content")) return false;
        return mode.equals("page") || values("grant").contains("unsafeWindow");
    }
    public boolean autoWorld() {
        return one("inject-into", "").equals("auto");
    }
    public boolean topLevelAwait() {
        return metadata.containsKey("top-level-await");
    }
    /**
     * True for document-start or document-body timing, or for page or auto injection.
     */
    public boolean earlyRuntime() {
        return runAt.equals("document-start") || runAt.equals("document-body") || pageWorld() || autoWorld();
    }
    boolean runsInSubframes() {
        return !metadata.containsKey("noframes");
    }

    /**
     * metadata strips the BOM only on its own copy, so source is stripped separately here.
     */
    public static UserScript parse(String script) {
        Map<String, List<String>> meta = metadata(script);
        return new UserScript(script.replaceFirst("^\\uFEFF", ""), meta);
    }

    static Map<String, List<String>> metadata(String script) {
        // Null is rejected before any other use, so parse(null) throws IllegalArgumentException
        // rather than NullPointerException.
        if (script == null || script.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IllegalArgumentException("脚本大小不能超过 16 MiB");
        script = script.replaceFirst("^\\uFEFF", "");
        Map<String, List<String>> meta = new LinkedHashMap<>();
        boolean metadataBlock = false;
        boolean blockComment = false;
        int pos = 0;
        while (pos < script.length()) {
            // Splits on \n and drops a trailing \r, so both LF and CRLF text work; a last line
            // without a newline is still read.
            int end=script.indexOf('\n',pos);
            if(end<0)end=script.length();String line=script.substring(pos,end);
            if(line.endsWith("\r"))line=line.substring(0,line.length()-1);
            pos=end+1;
            if(!metadataBlock){
                String trim = line.trim();
                if (blockComment) {
                    int closeEnd = trim.indexOf("*/");
                    if (closeEnd < 0) continue;
                    trim = trim.substring(closeEnd + 2).trim();
                    blockComment = false;
                }
                while (trim.startsWith("/*")) {
                    int closeEnd = trim.indexOf("*/", 2);
                    if (closeEnd < 0) { blockComment = true; trim = ""; break; }
                    trim = trim.substring(closeEnd + 2).trim();
                }
                if (blockComment || trim.isEmpty()) continue;
                if(trim.equals("// ==UserScript=="))metadataBlock=true;
                else if (!trim.startsWith("//")) throw new IllegalArgumentException("脚本开头必须是 // ==UserScript==");
                continue;
            }
            if(line.trim().equals("// ==/UserScript==")){
                // Lists become unmodifiable only when the closing marker is reached; they stay
                // mutable while values accumulate.
                meta.replaceAll((key,value)->Collections.unmodifiableList(value));
                return meta;
            }
            // Within the block every non-blank line must be a // comment. Comment lines that are
            // not @key lines are then ignored by the match below.
            if(!line.trim().isEmpty() && !line.trim().startsWith("//"))
                throw new IllegalArgumentException("元数据块中只能包含注释");
            Matcher m=META.matcher(line);
            if(!m.matches())continue;
            String value=m.group(2)==null?"":m.group(2).trim();
            // Values are appended in order, so one(k) sees the first occurrence and values(k) sees
            // all of them.
            meta.computeIfAbsent(m.group(1),x->new ArrayList<>()).add(value);
        }
        // Reached when input ends without the closing marker, including when the opening marker
        // never appeared.
        throw new IllegalArgumentException("缺少完整的 UserScript 元数据块");
    }

    public List<String> values(String k) {
        return metadata.getOrDefault(k, Collections.emptyList());
    }

    /**
     * Returns a new outer map so callers cannot change this script's entries; the int arrays
     * inside are the same objects.
     */
    Map<String, int[][]> regexPrograms() {
        return new LinkedHashMap<>(regexPrograms);
    }

    /**
     * Builds a display map with several aliases for the same data (runAt/run-at, grant/grants,
     * excludeMatch/excludeMatches), with missing keys given as empty strings or lists.
     */
    public Map<String, Object> info() {
        Map<String, Object> o = new LinkedHashMap<>();
        for (String k : Arrays.asList("name", "namespace", "version", "description", "author", "copyright",
                "icon", "homepageURL", "supportURL", "updateURL", "downloadURL", "license", "inject-into"))
            o.put(k, one(k, ""));
        // homepage falls back from homepageURL to homepage to website, then to an empty string.
        o.put("homepage", one("homepageURL", one("homepage", one("website", ""))));
        o.put("runAt", runAt);
        o.put("run-at", runAt);
        o.put("injectInto", one("inject-into", ""));
        o.put("noframes", !runsInSubframes());
        o.put("topLevelAwait", topLevelAwait());
        o.put("matches", values("match"));
        o.put("includes", values("include"));
        o.put("excludes", values("exclude"));
        o.put("excludeMatches", values("exclude-match"));
        o.put("excludeMatch", values("exclude-match"));
        o.put("grant", values("grant"));
        o.put("grants", values("grant"));
        for (String k : Arrays.asList("match", "include", "exclude", "exclude-match", "require", "connect", "tag"))
            o.put(k, values(k));
        List<Map<String, String>> resources = new ArrayList<>();
        for (String v : values("resource")) {
            String[] p = v.split("\\s+", 2);
            if (p.length == 2) resources.add(Map.of("name", p[0], "url", p[1]));
        }
        o.put("resources", resources);
        return o;
    }

    static boolean sameOrigin(String current, String target) {
        URI a = webUri(current), b = webUri(target);
        if (a == null || b == null) return false;
        int ap = a.getPort() == -1 ? (a.getScheme().equalsIgnoreCase("https") ? 443 : 80) : a.getPort();
        int bp = b.getPort() == -1 ? (b.getScheme().equalsIgnoreCase("https") ? 443 : 80) : b.getPort();
        return a.getScheme().equalsIgnoreCase(b.getScheme()) &&
                a.getHost().equalsIgnoreCase(b.getHost()) &&
                ap == bp;
    }

    /**
     * Returns the first declared value for k, or def when the key is absent. A present key with an
     * empty value yields an empty string, not def.
     */
    private String one(String k, String def) {
        List<String> v = values(k);
        return v.isEmpty() ? def : v.get(0);
    }

    public boolean matches(String url) {
        URI u = webUri(url);
        // Non-web URLs, URLs with user info, and scripts with a failed include or exclude never
        // match.
        if (u == null || !validPatterns) return false;
        try {
            // @match/@include are alternatives; @exclude-match/@exclude veto both.
            return (values("match").stream()
                            .anyMatch(m -> matchRule(m, u)) ||
                        includes.stream().anyMatch(p -> p.matches(url))) &&
                    values("exclude-match").stream().noneMatch(m -> matchRule(m, u)) &&
                    excludes.stream().noneMatch(p -> p.matches(url));
        } catch (StackOverflowError e) {
            // Recursion that runs too deep while matching counts as no match.
            return false;
        }
    }

    /**
     * Returns the parsed URI only for http or https with a host and no user info. Syntax errors
     * and null input give null instead of throwing.
     */
    public static URI webUri(String url) {
        try {
            URI u = URI.create(url);
            String s = u.getScheme();
            return ("http".equalsIgnoreCase(s) || "https".equalsIgnoreCase(s)) &&
                    u.getHost() != null && u.getRawUserInfo() == null ? u : null;
        } catch (IllegalArgumentException | NullPointerException e) { return null; }
    }

    /**
     * Lowercased host, or an empty string for any URL that webUri rejects.
     */
    public static String site(String url) {
        URI u = webUri(url);
        return u == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
    }

    private static void validateMatch(String p) {
        if (p.equals("<all_urls>")) return;
        if (p.length() > 4096) throw new IllegalArgumentException("@match 规则过长: " + p.length());
        Matcher m = MATCH.matcher(p);
        if (!m.matches()) throw new IllegalArgumentException("无效的 @match: " + p);
        String host = m.group(2);
        if (host.equals("*")) return;
        // For example '*.example.*' reduces to 'example', which must then form a valid host with
        // no further *, port, ? or #.
        String pattern = host.startsWith("*.") ? host.substring(2) : host;
        if (pattern.endsWith(".*")) pattern = pattern.substring(0, pattern.length() - 2);
        else if (pattern.endsWith("*")) pattern = pattern.substring(0, pattern.length() - 1);
        if (pattern.isEmpty() || pattern.contains("*") ||
                webUri("https://" + pattern + "/") == null || pattern.contains(":") ||
                pattern.contains("?") || pattern.contains("#"))
            throw new IllegalArgumentException("@match 主机不支持端口或此通配方式: " + host);
    }


    /**
     * matchRule passes both pattern and host in lowercase.
     */
    private static boolean matchHost(String pattern, String host) {
        if (pattern.equals("*")) return true;
        boolean wildcardLabel = pattern.startsWith("*.");
        if(wildcardLabel)pattern=pattern.substring(2);
        // '.*' is checked first, so 'foo.*' sets only dotStar and 'foo*' sets only star.
        boolean dotStar=pattern.endsWith(".*"),star=!dotStar&&pattern.endsWith("*");
        if(dotStar)pattern=pattern.substring(0,pattern.length()-2);
        else if(star)pattern=pattern.substring(0,pattern.length()-1);
        if(pattern.isEmpty())return false;
        if(matchesHostTail(host,pattern,dotStar,star))return true;
        // Without a leading '*.' only the full host is tried. With it, '*.example.com' also
        // matches example.com itself through the check above.
        if(!wildcardLabel)return false;
        // Tries each suffix after a dot: for a.b.example.com the tails b.example.com and
        // example.com are compared in turn.
        for(int i=host.indexOf('.');i>=0;i=host.indexOf('.',i)){
            i++;if(matchesHostTail(host.substring(i),pattern,dotStar,star))return true;
        }
        return false;
    }

    private static boolean matchesHostTail(String host,String pattern,boolean dotStar,boolean star){
        // '.*' needs at least one character after the dot, so 'example.*' matches example.org but
        // not example or 'example.'.
        if(dotStar)return host.length()>pattern.length()+1&&host.startsWith(pattern)&&
                host.charAt(pattern.length())=='.';
        if(star)return host.startsWith(pattern);
        return host.equals(pattern);
    }

    private static boolean matchRule(String rule, URI u) {
        if (rule.equals("<all_urls>")) return true;
        Matcher m = MATCH.matcher(rule);
        if (!m.matches()) return false;
        // A rule scheme of * accepts either scheme that webUri allows, http or https.
        if (!m.group(1).equals("*") && !m.group(1).equalsIgnoreCase(u.getScheme())) return false;
        String host = u.getHost().toLowerCase(Locale.ROOT);
        boolean hostMatch = matchHost(m.group(2).toLowerCase(Locale.ROOT), host);
        // The raw, still percent-encoded path is used, with / for an empty path and the query
        // appended after ?. The fragment is never compared.
        String path = u.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        if (u.getRawQuery() != null) path += "?" + u.getRawQuery();
        return hostMatch && glob(m.group(3), path);
    }

    private static boolean glob(String p, String s) {
        // Wildcard matching without regular expressions.
        return matchGlob(p, s);
    }

    /**
     * Splits on * keeping empty edge pieces, then finds each literal piece in order. The first
     * piece must sit at index 0, and when a * exists the string must end with the last piece. For
     * '/a*b' on '/axxb', '/a' is found at 0 and 'b' at 4, so it matches. With no * this reduces to
     * exact equality.
     */
    static boolean matchGlob(String p, String s) {
        String[]q=p.split("\\*",-1);
        if(q.length>1&&!s.endsWith(q[q.length-1]))return false;
        int at=0;
        for(int i=0;i<q.length;i++){
            int n=s.indexOf(q[i],at);
            if(n<0||i==0&&n!=0)return false;
            at=n+q[i].length();
        }
        return q.length>1||at==s.length();
    }

    /**
     * Every script reports that it needs preloading; no metadata is consulted.
     */
    boolean needsPreload() {
        return true;
    }
}
