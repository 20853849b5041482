/*
 * Turns a JSON blocking decision into diagnostic text and log entries. complete picks a localized
 * status name and log level for a pending ModuleLog entry and attaches the text built by details.
 * blockedDetails, primaryRule and primarySource read the decision's origins array to describe
 * which subscription and line produced a match. Every rule text passes through safeRule, and text
 * is bounded through the field and clip helpers, except in blockedDetails, which has its own
 * length limit. The class keeps no state of its own: all methods are static and work only on the
 * decision passed in.
 */
package io.github.torvetia;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Formats blocking decisions and subscription provenance for user-facing diagnostics. */
final class AdBlockLogDetails {
    /**
     * Allows 1 to 256 printable non-space ASCII characters, excluding '?', so rules containing
     * spaces, control characters, non-ASCII text or a query mark are never echoed.
     */
    private static final Pattern SAFE_RULE_PATTERN =
            Pattern.compile("^[\\x21-\\x7E&&[^?]]{1,256}$");
    // Rule options that may carry request-specific secrets; their rules are never echoed.
    private static final Pattern SECRET_RULE_OPTION = Pattern.compile(
            "(?i)(?:\\$|,)(?:header|requestheader|responseheader|cookie|authorization|token|auth)\\b");

    static void complete(ModuleLog log, long id, JSONObject decision, String status) {
        // An id of zero means there is no pending log entry to finish, so nothing is written.
        if (id == 0) return;
        String name =
                switch (status) {
                    case "blocked" -> "已拦截";
                    case "allowed" -> "已放行";
                    case "rewritten" -> "已改写";
                    case "substituted" -> "已替代";
                    case "failed" -> "处理失败";
                    default -> "未确认";
                };
        // A failure logs at ERROR. A status that changed the request (blocked, rewritten,
        // substituted) logs at INFO. Allowed and unknown statuses log at DEBUG: for example,
        // "allowed" gives DEBUG and "substituted" gives INFO.
        ModuleLog.Level level =
                "failed".equals(status)
                        ? ModuleLog.Level.ERROR
                        : "blocked".equals(status)
                                        || "rewritten".equals(status)
                                        || "substituted".equals(status)
                                ? ModuleLog.Level.INFO
                                : ModuleLog.Level.DEBUG;
        log.complete(
                id,
                name,
                safeRule(decision.optString("rule")),
                details(decision, status),
                level);
    }

    /**
     * Builds one labeled line per non-empty fact. Each field is clipped, no field is added once
     * the builder reaches 4,096 characters, and the whole result is clipped again before it is
     * returned.
     */
    static String details(JSONObject decision, String status) {
        StringBuilder builder = new StringBuilder();
        String reason = decision.optString("reason");
        // An unknown or missing reason maps to an empty label, which field then skips.
        String label =
                switch (reason) {
                    case "exception-rule" -> "命中例外规则";
                    case "rule" -> "命中拦截规则";
                    case "redirect-resource" -> "使用内置替代资源";
                    case "removeparam" -> "清理查询参数";
                    case "site-exception" -> "本站已设为例外";
                    case "no-match" -> "未命中规则";
                    case "match-timeout" -> "匹配超时";
                    case "disabled", "not-ready" -> "过滤未就绪";
                    case "disconnected" -> "连接已断开";
                    case "document-changed" -> "页面已变化";
                    case "invalid-decision", "invalid-query-rewrite", "query-rewrite-limit" ->
                            "规则结果无效或达到限制";
                    case "match-failed" -> "匹配失败";
                    case "module-selftest" -> "模块自动测试";
                    case "configuration-changed" -> "配置已更改";
                    case "main-frame-not-supported" -> "主页面请求";
                    default -> "";
                };
        field(builder, "原因", label);
        field(builder, "命中规则", safeRule(decision.optString("rule")));
        sources(builder, decision.optJSONArray("origins"));
        field(builder, "改写地址", ModuleLog.safeUrl(decision.optString("rewriteURL")));
        String evaluatedURL = decision.optString("evaluatedURL");
        // The matched address is shown only when it differs from the rewrite address. When neither
        // is present both are empty, so neither line appears.
        if (!evaluatedURL.equals(decision.optString("rewriteURL"))) {
            field(builder, "匹配地址", ModuleLog.safeUrl(evaluatedURL));
        }
        // Only successful substitutions mention an internal replacement.
        String redirectResource = decision.optString("redirectResource");
        if ("substituted".equals(status)) {
            field(builder, "替代资源", redirectResource);
        }
        // Any non-empty modifier status produces the same fixed note; its actual value is not
        // shown.
        if (!decision.optString("modifierStatus").isEmpty()) {
            field(builder, "修饰状态", "未应用修饰规则");
        }
        JSONArray modifiers = decision.optJSONArray("modifiers");
        // The builder length check stops the loop early once the text cap is reached, so a long
        // modifiers array is not walked to its end.
        for (int index = 0; modifiers != null && index < modifiers.length() && builder.length() < 4_096; index++) {
            JSONObject modifier = modifiers.optJSONObject(index);
            if (modifier == null) continue;
            field(builder, "修饰规则", safeRule(modifier.optString("rule")));
            sources(builder, modifier.optJSONArray("origins"));
        }
        if (decision.optBoolean("modifiersTruncated")) builder.append("\n…");
        return clip(builder.toString());
    }

    /**
     * Unlike details, this method echoes the raw rule text and source titles unfiltered. It caps
     * the output only by checking the length before each origin, at 12,288 characters.
     */
    static String blockedDetails(JSONObject decision) {
        StringBuilder builder = new StringBuilder();
        JSONArray origins = decision.optJSONArray("origins");
        // With no origins, it reports that the source could not be located and falls back to the
        // decision's rule, or to a placeholder when the rule key is absent.
        if (origins == null || origins.length() == 0) {
            builder.append("订阅来源　未能定位").append("\n命中规则　")
                    .append(decision.optString("rule", "未提供"));
            return builder.toString();
        }
        for (int index = 0; index < origins.length() && builder.length() < 12_288; index++) {
            JSONObject origin = origins.optJSONObject(index);
            if (origin == null) continue;
            // Origins are separated by a blank line, but nothing is inserted before the first one.
            if (builder.length() > 0) builder.append("\n\n");
            String source = origin.optString("source");
            String title = origin.optString("title");
            // User rules always get the fixed custom-rules label. Any other source without a title
            // falls back to its sanitized URL.
            if ("user-rules".equals(source)) title = "自定义规则";
            if (title.isEmpty()) title = ModuleLog.safeUrl(source);
            builder.append("订阅来源　").append(title);
            String resource = ModuleLog.safeUrl(origin.optString("resource"));
            if (!resource.isEmpty()) builder.append("\n子列表　").append(resource);
            int line = origin.optInt("line");
            // A line number of zero or less (including a missing one) is omitted.
            if (line > 0) builder.append(" · 第 ").append(line).append(" 行");
            // The origin's own raw text is preferred, with the decision-level rule used when "raw"
            // is absent.
            String rule = origin.optString("raw", decision.optString("rule"));
            builder.append("\n命中规则　").append(rule);
            if (origin.optBoolean("truncated")) builder.append("…（规则过长，已截断）");
        }
        if (decision.optBoolean("originsTruncated")) builder.append("\n…（还有其他来源）");
        return builder.toString();
    }

    /**
     * Returns the first origin's non-empty raw text, otherwise the decision's rule, otherwise an
     * empty string. Later origins are ignored.
     */
    static String primaryRule(JSONObject decision) {
        if (decision == null) return "";
        JSONArray origins = decision.optJSONArray("origins");
        if (origins != null && origins.length() > 0) {
            JSONObject origin = origins.optJSONObject(0);
            if (origin != null) {
                String raw = origin.optString("raw");
                if (!raw.isEmpty()) return raw;
            }
        }
        return decision.optString("rule", "");
    }

    /**
     * Applies the same title precedence as blockedDetails, but only to the first origin. It
     * returns an empty string when there is no usable origin.
     */
    static String primarySource(JSONObject decision) {
        if (decision == null) return "";
        JSONArray origins = decision.optJSONArray("origins");
        if (origins == null || origins.length() == 0) return "";
        JSONObject origin = origins.optJSONObject(0);
        if (origin == null) return "";
        String source = origin.optString("source");
        if ("user-rules".equals(source)) return "自定义规则";
        String title = origin.optString("title");
        return title.isEmpty() ? ModuleLog.safeUrl(source) : title;
    }

    static String safeRule(String rule) {
        // Log only bounded printable rule syntax; other shapes are omitted rather than sanitized.
        if (rule == null || rule.isEmpty()) return "";
        // The length test also rejects strings over 256 characters before the regex runs. A match
        // against any secret-bearing option, such as a rule ending in "$cookie", gives a
        // placeholder message instead of the rule.
        if (rule.length() > 256
                || !SAFE_RULE_PATTERN.matcher(rule).matches()
                || SECRET_RULE_OPTION.matcher(rule).find()) return "请在规则来源中查看";
        return rule;
    }

    /**
     * Appends a sub-list line and a source-and-line line for each origin, going through field so
     * the shared 4,096-character cap applies.
     */
    private static void sources(StringBuilder builder, JSONArray origins) {
        for (int index = 0; origins != null && index < origins.length() && builder.length() < 4_096;
                index++) {
            JSONObject origin = origins.optJSONObject(index);
            if (origin == null) continue;
            String source = origin.optString("source");
            String subscription = ModuleLog.safeUrl(origin.optString("resource"));
            if (!subscription.isEmpty()) field(builder, "子列表", subscription);
            // Only the source and line are shown, never the raw rule text.
            field(
                    builder,
                    "规则来源",
                    ("user-rules".equals(source) ? "自定义规则" : ModuleLog.safeUrl(source))
                            + " · 第 " + origin.optInt("line") + " 行");
        }
    }

    /**
     * Empty values are dropped entirely, and lines after the first are newline-separated.
     */
    private static void field(StringBuilder builder, String name, String value) {
        if (value.isEmpty() || builder.length() >= 4_096) return;
        if (builder.length() > 0) builder.append('\n');
        builder.append(name).append("　").append(clip(value));
    }

    /**
     * Keeps the first 4,096 characters and adds an ellipsis, so a clipped result is one character
     * longer than the limit.
     */
    private static String clip(String value) {
        return value.length() > 4_096 ? value.substring(0, 4_096) + "…" : value;
    }

}
