/*
 * Checks installed userscripts for newer versions and downloads replacements over HTTP or HTTPS.
 * check resolves an update source from the installed @updateURL and @downloadURL, fetches remote
 * metadata through the Fetcher, requires a matching name and namespace, and compares versions. The
 * resulting Check carries a download URL only when the remote version is newer, and downloadUpdate
 * fetches that URL and checks identity and version again. The default fetcher follows at most five
 * redirects under one 30-second deadline and passes UserScript.MAX_BYTES as the body limit.
 */
package io.github.torvetia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class ScriptRemote {
    /**
     * Every network read in check and in the download methods goes through this; the no-argument
     * constructor binds the static fetch.
     */
    private final Fetcher fetcher;

    ScriptRemote() {
        this(ScriptRemote::fetch);
    }

    ScriptRemote(Fetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Accepts only http or https with a host, no user info, no fragment, and a port that is absent
     * (-1) or in 1..65535; null or over 4096 characters is rejected before trimming. Syntax errors
     * from URI.create are folded into the same single message, and the ASCII form percent-encodes
     * any non-ASCII characters.
     */
    static String url(String value) {
        try {
            if (value == null || value.length() > 4096) throw new IllegalArgumentException();
            URI u = URI.create(value.trim());
            if ((!"https".equalsIgnoreCase(u.getScheme()) && !"http".equalsIgnoreCase(u.getScheme()))
                    || u.getHost() == null || u.getRawUserInfo() != null || u.getRawFragment() != null
                    || u.getPort() > 65535 || u.getPort() == 0) {
                throw new IllegalArgumentException();
            }
            return u.toASCIIString();
        } catch (IllegalArgumentException ignored) {
            throw new IllegalArgumentException("请输入有效的 HTTP/HTTPS 脚本直链（不含账号密码或 # 片段）");
        }
    }

    /**
     * A missing key or empty list yields "", and more than one value is rejected rather than
     * picking one.
     */
    private static String one(Map<String, List<String>> m, String key) {
        List<String> v = m.get(key);
        if (v == null || v.isEmpty()) return "";
        if (v.size() != 1) throw new IllegalArgumentException("重复的 @" + key);
        return v.get(0);
    }

    Check check(UserScript script, String importedSource) throws IOException {
        String update = one(script.metadata, "updateURL"), download = one(script.metadata, "downloadURL");
        if ("none".equalsIgnoreCase(update) || "none".equalsIgnoreCase(download)) {
            return new Check("", "", "脚本已禁用在线更新");
        }
        String fallback = downloadSource(update, download, importedSource);
        if (update.isEmpty()) update = fallback;
        if (update.isEmpty() || fallback.isEmpty()) return new Check("", "", "未提供更新来源");
        if (script.version.isEmpty()) return new Check("", "", "未声明 @version，无法比较版本");
        // url() can throw IllegalArgumentException here if the metadata URL is malformed.
        Map<String, List<String>> remote = UserScript.metadata(fetcher.fetch(url(update)));
        identity(script, one(remote, "name"), one(remote, "namespace"));
        String version = one(remote, "version");
        if (version.isEmpty()) throw new IllegalArgumentException("更新来源未声明 @version");
        // Only a strictly newer remote version returns a non-empty downloadUrl; an equal or older
        // one returns an empty one, so available() is false.
        if (ScriptVersion.compare(version, script.version) > 0) {
            return new Check(version, url(fallback), "可更新至 " + version);
        }
        return new Check(version, "", "已是最新版本");
    }

    UserScript download(String location) throws IOException {
        return ScriptFile.script(fetcher.fetch(url(location)));
    }

    private static String downloadSource(String update, String download, String importedSource) {
        String fallback = download.isEmpty() ? importedSource : download;
        if (fallback.isEmpty() && update.contains(".meta.js")) fallback = update.replace(".meta.js", ".user.js");
        return fallback;
    }

    /**
     * Resolves the same source as check without any network access, and throws instead of
     * returning a Check when no source exists.
     */
    static String replacementUrl(UserScript existing, String importedSource) {
        String update = one(existing.metadata, "updateURL"), download = one(existing.metadata, "downloadURL");
        if ("none".equalsIgnoreCase(update) || "none".equalsIgnoreCase(download)) {
            throw new IllegalArgumentException("脚本已禁用在线更新");
        }
        String source = downloadSource(update, download, importedSource);
        if (source.isEmpty()) throw new IllegalArgumentException("未提供更新来源，请设置 @downloadURL 或从 URL 导入");
        return url(source);
    }

    UserScript downloadReplacement(UserScript existing, String downloadUrl) throws IOException {
        UserScript script = download(downloadUrl);
        identity(existing, script.name, script.namespace);
        return script;
    }

    /**
     * The downloaded version must be newer than the installed one and no older than the checked
     * one; for example installed 1.5, check saw 2.0, download returns 1.9, so this is rejected
     * because 1.9 < 2.0.
     */
    UserScript downloadUpdate(UserScript existing, Check check) throws IOException {
        if (!check.available()) throw new IllegalArgumentException("没有可安装的更新");
        UserScript script = downloadReplacement(existing, check.downloadUrl);
        if (script.version.isEmpty() || ScriptVersion.compare(script.version, existing.version) <= 0
                || ScriptVersion.compare(script.version, check.version) < 0) {
            throw new IllegalArgumentException("下载版本落后于检查结果，请稍后重新检查");
        }
        return script;
    }

    /**
     * Exact, case-sensitive comparison.
     */
    private static void identity(UserScript existing, String name, String namespace) {
        if (!existing.name.equals(name) || !existing.namespace.equals(namespace)) {
            throw new IllegalArgumentException("更新来源的名称或命名空间与已安装脚本不一致");
        }
    }

    static String fetch(String requested) throws IOException {
        String location = url(requested);
        // One deadline covers every redirect hop and the body read, independent of the 8-second
        // per-connection timeouts.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        // Six iterations allow the first request plus five redirects.
        for (int redirect = 0; redirect <= 5; redirect++) {
            if (Thread.currentThread().isInterrupted()) throw new IOException("已取消");
            if (System.nanoTime() > deadline) throw new IOException("下载超时");
            HttpURLConnection c = (HttpURLConnection) URI.create(location).toURL().openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            // Redirects are followed by hand so each target is revalidated with url() and checked
            // for a scheme downgrade.
            c.setInstanceFollowRedirects(false); c.setUseCaches(false);
            c.setRequestProperty("Accept", "text/javascript, application/javascript, text/plain, */*;q=0.1");
            c.setRequestProperty("Cache-Control", "no-cache");
            c.setRequestProperty("User-Agent", "Chrome-Userscripts/0.4.105");
            c.setRequestProperty("Cookie", "");
            try {
                int code = c.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String next = c.getHeaderField("Location");
                    if (next == null) throw new IOException("重定向缺少地址");
                    String target;
                    try {
                        // A relative Location is resolved against the current address, then
                        // validated; a rejection becomes an IOException.
                        target = url(URI.create(location).resolve(next).toString());
                    } catch (IllegalArgumentException invalid) {
                        throw new IOException("重定向地址无效", invalid);
                    }
                    // HTTPS to HTTP is refused, while HTTP to HTTPS is allowed.
                    if ("https".equalsIgnoreCase(URI.create(location).getScheme())
                            && !"https".equalsIgnoreCase(URI.create(target).getScheme())) {
                        throw new IOException("拒绝 HTTPS 降级重定向");
                    }
                    location = target;
                    continue;
                }
                if (code != 200) throw new IOException("服务器返回 HTTP " + code);
                // An unknown length (-1) passes this check; ScriptFile.read then receives the same
                // limit.
                if (c.getContentLengthLong() > UserScript.MAX_BYTES) throw new IOException("脚本超过 16 MiB");
                // Each bulk read rechecks interruption and the deadline, so a body that trickles
                // in under the read timeout still stops at 30 seconds.
                try (InputStream input = new FilterInputStream(c.getInputStream()) {
                    @Override
                    public int read(byte[] b, int o, int l) throws IOException {
                        if (Thread.currentThread().isInterrupted()) throw new IOException("已取消");
                        if (System.nanoTime() > deadline) throw new IOException("下载超时");
                        return super.read(b, o, l);
                    }
                }) {
                    return ScriptFile.read(input, UserScript.MAX_BYTES);
                }
            } finally {
                // Runs on every path, including the continue after a redirect.
                c.disconnect();
            }
        }
        // Reached when the sixth response is still a redirect.
        throw new IOException("重定向次数过多");
    }

    interface Fetcher { String fetch(String url) throws IOException; }

    /**
     * version is the remote version or "", and downloadUrl is non-empty only when an update was
     * found.
     */
    static final class Check {
        final String version, downloadUrl, message;
        Check(String version, String downloadUrl, String message) {
            this.version = version; this.downloadUrl = downloadUrl; this.message = message;
        }
        boolean available() { return !downloadUrl.isEmpty(); }
    }
}
