/*
 * Validates an ad-block settings object and keeps a normalized copy, rejecting bad input with
 * IllegalArgumentException or JSONException. The constructor checks sizes, the version, each
 * subscription and each site exception, then rebuilds the JSON with only known fields. parse and
 * parseForBackup differ only in whether trusted flags survive. toJson returns a new object on each
 * call, merge combines two validated configs and sends the result back through parse, and
 * countRuleLines counts custom rules.
 */
package io.github.torvetia;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdBlockConfig {
    /**
     * Limit on the raw object's serialized UTF-8 size, checked before any field is read.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;
    public final int subscriptionCount;
    /**
     * Number of trusted flags removed by backup parsing; parse always leaves it at zero.
     */
    public final int strippedTrustedSubscriptions;

    /**
     * Normalized settings are kept as a string, so each toJson call parses an independent object
     * that callers may change.
     */
    private final String json;

    private AdBlockConfig(JSONObject raw, boolean strictTrust) throws JSONException {
        int bytes = raw.toString().getBytes(StandardCharsets.UTF_8).length;
        if (bytes > MAX_BYTES) throw new IllegalArgumentException("广告拦截配置超过 2 MiB");
        // Only an Integer equal to 1 passes, so a 1 stored as a Long, Double or string is
        // rejected.
        if (!Integer.valueOf(1).equals(raw.get("version"))) throw new IllegalArgumentException("不支持的广告拦截配置版本");
        boolean enabled = requireBoolean(raw, "enabled");
        String rules = requireString(raw, "customRules");
        if (rules.getBytes(StandardCharsets.UTF_8).length > 1048576) {
            throw new IllegalArgumentException("自定义广告规则超过 1 MiB");
        }
        JSONArray subscriptions = raw.getJSONArray("subscriptions");
        subscriptionCount = subscriptions.length();
        if (subscriptionCount > 100) {
            throw new IllegalArgumentException("广告订阅超过 100 个");
        }
        Set<String> urls = new HashSet<>();
        JSONArray storedSubscriptions = new JSONArray();
        int strippedTrusted = 0;
        for (int i = 0; i < subscriptionCount; i++) {
            JSONObject subscription = subscriptions.getJSONObject(i);
            String url = requireString(subscription, "url");
            // URLs are compared as exact strings, so two entries that differ only in letter case
            // both pass the duplicate check.
            if (url.length() > 4096
                    || UserScript.webUri(url) == null || !urls.add(url)) {
                throw new IllegalArgumentException("广告订阅网址无效或重复");
            }
            String title = requireString(subscription, "title");
            if (title.length() > 200) {
                throw new IllegalArgumentException("广告订阅名称过长");
            }
            boolean subscriptionEnabled = requireBoolean(subscription, "enabled");
            // An absent trusted key means untrusted; a present one must be a boolean.
            boolean trusted = subscription.has("trusted") && requireBoolean(subscription, "trusted");
            if (strictTrust && trusted) {
                // 备份导入时去掉受信任声明，并计数。
                trusted = false;
                strippedTrusted++;
            }
            // The scheme check ignores case. In backup mode trust is already cleared, so this
            // never throws there.
            if (trusted && !url.toLowerCase(java.util.Locale.ROOT).startsWith("https://")) {
                throw new IllegalArgumentException("仅 HTTPS 订阅源可设为受信任");
            }
            // Only url, title, enabled and a true trusted flag are kept; any other field is
            // dropped.
            JSONObject stored = new JSONObject()
                    .put("url", url)
                    .put("title", title)
                    .put("enabled", subscriptionEnabled);
            if (trusted) {
                stored.put("trusted", true);
            }
            storedSubscriptions.put(stored);
        }
        strippedTrustedSubscriptions = strippedTrusted;
        JSONArray disabledSites = raw.getJSONArray("disabledSites");
        if (disabledSites.length() > 1000) {
            throw new IllegalArgumentException("广告拦截站点例外超过 1000 个");
        }
        Set<String> disabled = new HashSet<>();
        JSONArray normalizedDisabled = new JSONArray();
        for (int i = 0; i < disabledSites.length(); i++) {
            Object value = disabledSites.get(i);
            if (!(value instanceof String)) throw new IllegalArgumentException("广告拦截站点例外无效");
            String host = (String) value;
            // A host is accepted only if it equals, ignoring case, what UserScript.site returns
            // for it. That returned form is what gets stored and checked for duplicates.
            String canonical = UserScript.site("https://" + host + "/");
            if (host.isEmpty() || host.length() > 255
                    || !host.equalsIgnoreCase(canonical) || !disabled.add(canonical)) {
                throw new IllegalArgumentException("广告拦截站点例外必须是不重复的主机名");
            }
            normalizedDisabled.put(canonical);
        }
        json = new JSONObject()
                .put("version", 1)
                .put("enabled", enabled)
                .put("subscriptions", storedSubscriptions)
                .put("customRules", rules)
                .put("disabledSites", normalizedDisabled)
                .toString();
    }

    private static String requireString(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof String)) throw new IllegalArgumentException("广告拦截字段无效：" + key);
        return (String) value;
    }

    private static boolean requireBoolean(JSONObject object, String key) throws JSONException {
        Object value = object.get(key);
        if (!(value instanceof Boolean)) throw new IllegalArgumentException("广告拦截开关无效：" + key);
        return (Boolean) value;
    }

    /**
     * Keeps trusted flags that pass the HTTPS check.
     */
    public static AdBlockConfig parse(JSONObject raw) throws JSONException {
        return new AdBlockConfig(raw, false);
    }

    /**
     * For imported backups: every trusted flag is cleared and counted in
     * strippedTrustedSubscriptions.
     */
    static AdBlockConfig parseForBackup(JSONObject raw) throws JSONException {
        return new AdBlockConfig(raw, true);
    }

    /**
     * Blocking starts off, with the preset subscriptions and no custom rules or site exceptions.
     */
    public static AdBlockConfig defaults() throws JSONException {
        return parse(new JSONObject()
                .put("version", 1)
                .put("enabled", false)
                .put("subscriptions", AdBlockPresets.defaultSubscriptions())
                .put("customRules", "")
                .put("disabledSites", new JSONArray()));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(json);
    }

    /**
     * Current subscriptions keep their order and trust, while incoming ones are appended only for
     * new URLs and lose their trust flag. For example, current A trusted plus incoming A and B
     * trusted gives A trusted, then B untrusted. Blocking is on if either side has it on. Because
     * the result goes back through parse, this throws when the union exceeds 100 subscriptions,
     * 1000 sites or the size limits.
     */
    static AdBlockConfig merge(AdBlockConfig current, AdBlockConfig incoming) throws JSONException {
        JSONObject first = current.toJson();
        JSONObject second = incoming.toJson();
        JSONArray subscriptions = new JSONArray();
        Set<String> urls = new HashSet<>();
        JSONArray firstSubscriptions = first.getJSONArray("subscriptions");
        for (int i = 0; i < firstSubscriptions.length(); i++) {
            JSONObject subscription = firstSubscriptions.getJSONObject(i);
            urls.add(subscription.getString("url"));
            subscriptions.put(subscription);
        }
        JSONArray secondSubscriptions = second.getJSONArray("subscriptions");
        for (int i = 0; i < secondSubscriptions.length(); i++) {
            JSONObject subscription = secondSubscriptions.getJSONObject(i);
            if (urls.add(subscription.getString("url"))) {
                subscriptions.put(new JSONObject()
                        .put("url", subscription.getString("url"))
                        .put("title", subscription.getString("title"))
                        .put("enabled", subscription.getBoolean("enabled")));
            }
        }
        JSONArray disabled = new JSONArray();
        Set<String> disabledNames = new HashSet<>();
        for (JSONArray source : new JSONArray[]{
                first.getJSONArray("disabledSites"), second.getJSONArray("disabledSites")}) {
            for (int i = 0; i < source.length(); i++) {
                String site = source.getString(i);
                // Site exceptions are deduplicated ignoring case, keeping the first spelling seen,
                // with the current config first.
                if (disabledNames.add(site.toLowerCase(java.util.Locale.ROOT))) disabled.put(site);
            }
        }
        String customRules = mergeRuleLines(first.getString("customRules"), second.getString("customRules"));
        return parse(new JSONObject()
                .put("version", 1)
                .put("enabled", first.getBoolean("enabled") || second.getBoolean("enabled"))
                .put("subscriptions", subscriptions)
                .put("customRules", customRules)
                .put("disabledSites", disabled));
    }

    /**
     * Blank lines, and lines starting with ! after trimming, are not counted: "! note\nA\n\n B"
     * counts 2.
     */
    static int countRuleLines(String rules) {
        if (rules == null || rules.isEmpty()) return 0;
        int count = 0;
        for (String line : rules.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("!")) count++;
        }
        return count;
    }

    /**
     * Lines from both texts are trimmed, blanks and exact repeats are dropped, and the rest are
     * joined with \n in first-seen order; comment lines are kept. For example, "a\r\nb" and "b\n
     * c" give "a\nb\nc".
     */
    private static String mergeRuleLines(String first, String second) {
        StringBuilder builder = new StringBuilder();
        Set<String> seen = new HashSet<>();
        for (String rules : new String[]{first, second}) {
            if (rules == null || rules.isEmpty()) continue;
            for (String line : rules.split("\\r?\\n")) {
                String rule = line.trim();
                if (rule.isEmpty() || !seen.add(rule)) continue;
                if (builder.length() != 0) builder.append('\n');
                builder.append(rule);
            }
        }
        return builder.toString();
    }
}
