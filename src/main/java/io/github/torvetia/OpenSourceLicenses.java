/*
 * Holds a fixed list of third-party component entries and reads the license text for one of them.
 * readLicenseText first tries the app's own assets under licenses/, then the same file as a
 * classpath resource under /assets/licenses/. If neither gives text, it builds a short summary
 * from the entry's fields. Both readers turn any failure into null so that the next source is
 * tried, and they share readUtf8 for decoding.
 */
package io.github.torvetia;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class OpenSourceLicenses {
    static final String REPO_URL = "https://github.com/example-dev/torvetia";
    static final String RELEASES_URL = "https://github.com/example-dev/torvetia/releases";

    /**
     * List.of keeps this order, cannot be modified and rejects null elements; an entry with a null
     * assetFile never reads a file and always gets the generated summary.
     */
    static final List<Entry> ENTRIES = List.of(
            new Entry("uBlock Origin", "Raymond Hill", "GPL-3.0-or-later",
                    "静态网络过滤、外观/过程式隐藏、scriptlet 与重定向资源核心",
                    "https://github.com/gorhill/uBlock", "ublock.txt"),
            new Entry("Violentmonkey", "Gerald", "MIT",
                    "GM_* / GM.* 用户脚本运行时语义与兼容层参考",
                    "https://github.com/violentmonkey/violentmonkey", "violentmonkey.txt"),
            new Entry("libxposed (API & Service)", "LSPosed", "Apache-2.0",
                    "Xposed API 102 模块接口与热重载服务通信", "https://github.com/libxposed/api", null),
            new Entry("sora-editor", "Rosemoe", "LGPL-2.1",
                    "用户脚本代码编辑器与语法高亮组件", "https://github.com/Rosemoe/sora-editor", null),
            new Entry("OkHttp", "Square", "Apache-2.0",
                    "HTTP/TLS 传输、流式请求体与取消控制", "https://github.com/square/okhttp", "okhttp.txt"),
            new Entry("Okio", "Square", "Apache-2.0",
                    "OkHttp 底层缓冲 I/O 支持库", "https://github.com/square/okio", "okio.txt"),
            new Entry("Kotlin Standard Library", "JetBrains", "Apache-2.0",
                    "OkHttp / Okio 运行时依赖标准库", "https://github.com/JetBrains/kotlin", "kotlin.txt"),
            new Entry("smali / dexlib2", "JesusFreke", "BSD-3-Clause",
                    "Chrome 安装包 DEX 静态入口定位解析", "https://github.com/JesusFreke/smali", "dexlib2.txt"),
            new Entry("Guava", "Google", "Apache-2.0",
                    "dexlib2 核心集合与基础工具依赖", "https://github.com/google/guava", "guava.txt"),
            new Entry("RE2/J", "Google", "BSD-3-Clause",
                    "线性时间正则表达式引擎（防回溯 DoS）", "https://github.com/google/re2j", null),
            new Entry("AndroidX JavaScriptEngine", "Google", "Apache-2.0",
                    "独立 System WebView JavaScriptSandbox V8 隔离执行环境", "https://developer.android.com/jetpack/androidx/releases/javascriptengine", "javascriptengine.txt"),
            new Entry("Mozilla Public Suffix List", "Mozilla", "MPL-2.0",
                    "可注册域名与站点例外后缀数据", "https://github.com/publicsuffix/list", "public-suffix-list.txt"),
            new Entry("Mozilla WebCompat Shims", "Mozilla", "MPL-2.0",
                    "google-ima.js 等重定向兼容桩许可", "https://github.com/mozilla-extensions/webcompat-addon", "adblock-mpl.txt"),
            new Entry("core-js", "Denis Pushkarev", "MIT",
                    "JavaScriptSandbox 独立环境 WHATWG URL polyfill", "https://github.com/zloirock/core-js", "core-js.txt"),
            new Entry("fast-text-encoding", "Sam Thorogood", "Apache-2.0",
                    "JavaScriptSandbox 独立环境 UTF-8 编解码支持", "https://github.com/samthor/fast-text-encoding", "fast-text-encoding.txt"),
            new Entry("css-tree", "Roman Dvornov", "MIT",
                    "uBlock Origin CSS 选择器 AST 解析库", "https://github.com/csstree/csstree", "adblock-csstree.txt"),
            new Entry("Punycode.js", "Mathias Bynens", "MIT",
                    "国际化域名（IDN）Punycode 转换库", "https://github.com/mathiasbynens/punycode.js", "adblock-punycode.txt"),
            new Entry("RegexAnalyzer", "foo123", "MIT",
                    "uBlock Origin 正则表达式词元提取分析器", "https://github.com/foo123/RegexAnalyzer", "adblock-regexanalyzer.txt"));

    private OpenSourceLicenses() {
    }

    /**
     * A null entry gives an empty string. For example, assetFile "okhttp.txt" is tried as asset
     * "licenses/okhttp.txt" and then as resource "/assets/licenses/okhttp.txt".
     */
    static String readLicenseText(Context context, Entry entry) {
        if (entry == null) return "";
        // A null or empty asset name skips both file sources and goes straight to the summary.
        if (entry.assetFile() != null && !entry.assetFile().isEmpty()) {
            String assetPath = "licenses/" + entry.assetFile();
            String fromContext = readFromContextAssets(context, assetPath);
            // readUtf8 trims its result, so a file that holds only whitespace counts as missing
            // and the next source is tried.
            if (fromContext != null && !fromContext.isEmpty()) return fromContext;
            // The leading slash makes the resource name absolute, so it does not depend on the
            // class's package.
            String fromClasspath = readFromClassResource("/assets/" + assetPath);
            if (fromClasspath != null && !fromClasspath.isEmpty()) return fromClasspath;
        }
        // The fallback is five newline-separated lines: the name, then labelled author, license,
        // description and project URL.
        return entry.name() + "\n"
                + "作者 / 组织：" + entry.author() + "\n"
                + "许可证：" + entry.license() + "\n"
                + "用途：" + entry.description() + "\n"
                + "项目地址：" + entry.url();
    }

    /**
     * When the given context already belongs to this app's package it is used directly. Otherwise
     * a package context for this app is created first. A null context, a package lookup failure or
     * a missing asset all give null.
     */
    private static String readFromContextAssets(Context context, String assetPath) {
        if (context == null) return null;
        // Inside another app's process, open the module's own package context to reach its assets.
        try (InputStream stream = (!BuildConfig.APPLICATION_ID.equals(context.getPackageName())
                ? context.createPackageContext(BuildConfig.APPLICATION_ID, Context.CONTEXT_IGNORE_SECURITY)
                : context).getAssets().open(assetPath)) {
            return readUtf8(stream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * getResourceAsStream returns null when the resource is absent, and that case is passed on as
     * null like any exception.
     */
    private static String readFromClassResource(String resourcePath) {
        try (InputStream stream = OpenSourceLicenses.class.getResourceAsStream(resourcePath)) {
            if (stream == null) return null;
            return readUtf8(stream);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads until read returns -1, in 4096-byte chunks. Decoding happens once on the whole buffer,
     * so a multi-byte UTF-8 character split across chunks still decodes correctly. The caller's
     * try-with-resources closes the stream.
     */
    private static String readUtf8(InputStream stream) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = stream.read(chunk)) >= 0) {
            output.write(chunk, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8.name()).trim();
    }

    /**
     * assetFile may be null; the other fields are only used to build the fallback summary.
     */
    record Entry(String name, String author, String license, String description,
                 String url, String assetFile) {
    }
}
