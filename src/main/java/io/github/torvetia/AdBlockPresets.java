/*
 * Defines a fixed catalog of built-in filter-list presets, split into three groups, with a lookup
 * by exact URL and conversion into JSON subscription entries holding url, title, enabled and an
 * optional trusted flag. All URL-based queries go through find(), so any URL outside the catalog
 * counts as not a preset, not trusted and without mirrors. defaultSubscriptions() builds a new
 * array from the whole catalog, while enableRecommended() merges the recommended presets into an
 * array the caller already has.
 */
package io.github.torvetia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Built-in filter list presets and their subscription JSON. */
final class AdBlockPresets {
    static final String GROUP_UBO_CORE = "uBO 核心规则";
    static final String GROUP_GENERAL = "通用基础拦截";
    static final String GROUP_MOBILE_CN = "移动端与中文区域";
    /**
     * Not part of PRESET_GROUPS, and no preset in ALL uses it.
     */
    static final String GROUP_CUSTOM = "自定义订阅";
    static final List<String> PRESET_GROUPS =
            List.of(GROUP_UBO_CORE, GROUP_GENERAL, GROUP_MOBILE_CN);

    /**
     * url is the lookup key, trusted adds the trusted flag to the JSON entry, mobileDefault marks
     * a preset as recommended and enabled by default, and mirrors holds alternative URLs for the
     * same list.
     */
    record Preset(String id, String title, String url, String group,
            boolean trusted, boolean mobileDefault, String summary,
            List<String> mirrors) {
    }
    /**
     * Order here is kept by byGroup, mobileRecommended and defaultSubscriptions. There are twelve
     * presets: the five in the first group are trusted, and all except the last one are
     * recommended for mobile.
     */
    static final List<Preset> ALL = List.of(
            new Preset("ublock-filters", "uBlock filters – Ads",
                    "https://ublockorigin.github.io/uAssets/filters/filters.txt",
                    GROUP_UBO_CORE, true, true,
                    "uBO 官方综合广告过滤与反弹窗规则", List.of()),
            new Preset("ublock-badware", "uBlock filters – Badware risks",
                    "https://ublockorigin.github.io/uAssets/filters/badware.txt",
                    GROUP_UBO_CORE, true, true,
                    "拦截恶意软件、诈骗页与诱导下载站点", List.of()),
            new Preset("ublock-privacy", "uBlock filters – Privacy",
                    "https://ublockorigin.github.io/uAssets/filters/privacy.txt",
                    GROUP_UBO_CORE, true, true,
                    "阻止跟踪器、遥测上报与隐私收集脚本", List.of()),
            new Preset("ublock-quick-fixes", "uBlock filters – Quick fixes",
                    "https://ublockorigin.github.io/uAssets/filters/quick-fixes.txt",
                    GROUP_UBO_CORE, true, true,
                    "uBO 官方热修复补丁，及时缓解网站兼容问题", List.of()),
            new Preset("ublock-unbreak", "uBlock filters – Unbreak",
                    "https://ublockorigin.github.io/uAssets/filters/unbreak.txt",
                    GROUP_UBO_CORE, true, true,
                    "修复误杀站点功能与页面排版破损", List.of()),

            new Preset("easylist", "EasyList",
                    "https://ublockorigin.github.io/uAssets/thirdparties/easylist.txt",
                    GROUP_GENERAL, false, true,
                    "国际通用基础广告拦截列表（uBO 官方镜像）", List.of()),
            new Preset("easyprivacy", "EasyPrivacy",
                    "https://ublockorigin.github.io/uAssets/thirdparties/easyprivacy.txt",
                    GROUP_GENERAL, false, true,
                    "国际通用隐私追踪防护列表（uBO 官方镜像）", List.of()),
            new Preset("urlhaus-1", "Online Malicious URL Blocklist",
                    "https://malware-filter.gitlab.io/urlhaus-filter/urlhaus-filter-vivaldi-online.txt",
                    GROUP_GENERAL, false, true,
                    "URLhaus 恶意网址与钓鱼域名拦截列表", List.of()),
            new Preset("plowe-0", "Peter Lowe’s Ad and tracking server list",
                    "https://pgl.yoyo.org/adservers/serverlist.php?hostformat=hosts&showintro=1&mimetype=plaintext",
                    GROUP_GENERAL, false, true,
                    "Peter Lowe 精简广告与追踪服务器域名列表",
                    List.of("https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/thirdparties/pgl.yoyo.org/as/serverlist")),

            new Preset("adguard-mobile", "AdGuard – Mobile Ads",
                    "https://filters.adtidy.org/extension/ublock/filters/11.txt",
                    GROUP_MOBILE_CN, false, true,
                    "专门针对移动网页横幅、悬浮与跳转广告",
                    List.of("https://raw.githubusercontent.com/AdguardTeam/FiltersRegistry/master/platforms/extension/ublock/filters/11.txt")),
            new Preset("CHN-0", "AdGuard Chinese (中文)",
                    "https://filters.adtidy.org/extension/ublock/filters/224.txt",
                    GROUP_MOBILE_CN, false, true,
                    "覆盖中文网站常见广告与推广元素",
                    List.of("https://raw.githubusercontent.com/AdguardTeam/FiltersRegistry/master/platforms/extension/ublock/filters/224.txt",
                            "https://cdn.jsdelivr.net/gh/AdguardTeam/FiltersRegistry@master/platforms/extension/ublock/filters/224.txt")),
            new Preset("adguard-mobile-app-banners", "AdGuard – Mobile App Banners",
                    "https://filters.adtidy.org/extension/ublock/filters/20.txt",
                    GROUP_MOBILE_CN, false, false,
                    "屏蔽移动端「打开 App / 下载应用」提示条",
                    List.of("https://raw.githubusercontent.com/AdguardTeam/FiltersRegistry/master/platforms/extension/ublock/filters/20.txt",
                            "https://cdn.jsdelivr.net/gh/AdguardTeam/FiltersRegistry@master/platforms/extension/ublock/filters/20.txt")));

    private static final Map<String, Preset> BY_URL;

    static {
        // Insertion order follows ALL; if two presets shared a URL, the later one would win. The
        // URLs are all different here.
        Map<String, Preset> lookup = new LinkedHashMap<>();
        for (Preset preset : ALL) {
            lookup.put(preset.url(), preset);
        }
        BY_URL = Collections.unmodifiableMap(lookup);
    }

    private AdBlockPresets() {
    }

    static Preset find(String url) {
        // A null URL returns null without a map lookup; other URLs must match exactly, with no
        // normalization.
        return url == null ? null : BY_URL.get(url);
    }

    /** Whether the URL belongs to a built-in preset. */
    static boolean isPreset(String url) {
        return find(url) != null;
    }

    static boolean isBuiltinTrusted(String url) {
        Preset preset = find(url);
        return preset != null && preset.trusted();
    }

    static List<String> mirrors(String url) {
        Preset preset = find(url);
        // Returns an empty list both for unknown URLs and for presets that have no mirrors.
        return preset == null ? Collections.emptyList() : preset.mirrors();
    }

    static List<Preset> byGroup(String group) {
        // Matches with equals, so an unknown or null group gives an empty list; each call returns
        // a new list.
        List<Preset> result = new ArrayList<>();
        for (Preset preset : ALL) {
            if (preset.group().equals(group)) {
                result.add(preset);
            }
        }
        return result;
    }

    static List<Preset> mobileRecommended() {
        List<Preset> result = new ArrayList<>();
        for (Preset preset : ALL) {
            if (preset.mobileDefault()) {
                result.add(preset);
            }
        }
        return result;
    }

    /**
     * Every preset as a subscription, enabled only where it is recommended for mobile.
     * @return The default subscription array.
     * @throws JSONException If a subscription entry cannot be built.
     */
    static JSONArray defaultSubscriptions() throws JSONException {
        JSONArray result = new JSONArray();
        for (Preset preset : ALL) {
            result.put(toSubscriptionJson(preset, preset.mobileDefault()));
        }
        return result;
    }

    /**
     * Enables every recommended preset, replacing an entry with the same URL or appending a new one.
     * @param existing Mutable subscription array.
     * @return Number of recommended URLs inserted or refreshed.
     * @throws JSONException If a subscription entry cannot be built.
     */
    static int enableRecommended(JSONArray existing) throws JSONException {
        // Maps each entry's url to its index. Items that are not objects are skipped, entries
        // without a url are keyed by the empty string, and if a URL appears twice the last index
        // wins.
        Map<String, Integer> indexes = new LinkedHashMap<>();
        for (int i = 0; i < existing.length(); i++) {
            JSONObject entry = existing.optJSONObject(i);
            if (entry != null) {
                indexes.put(entry.optString("url"), i);
            }
        }
        int changed = 0;
        for (Preset preset : mobileRecommended()) {
            JSONObject entry = toSubscriptionJson(preset, true);
            Integer index = indexes.get(preset.url());
            if (index != null) {
                // Replacing the entry drops any other keys it had and sets enabled to true.
                existing.put(index, entry);
            } else {
                existing.put(entry);
            }
            // Every recommended preset is counted, whether or not the entry actually changed, so
            // the result is always the number of recommended presets (eleven here).
            changed++;
        }
        return changed;
    }

    /**
     * @param preset Preset to convert.
     * @param enabled Initial enabled state chosen by the caller.
     * @return One JSON subscription entry.
     * @throws JSONException If the entry cannot be built.
     */
    static JSONObject toSubscriptionJson(Preset preset, boolean enabled)
            throws JSONException {
        // enabled comes from the caller, not from the preset.
        JSONObject result = new JSONObject()
                .put("url", preset.url())
                .put("title", preset.title())
                .put("enabled", enabled);
        // The trusted key is written only when it is true; untrusted entries leave it out.
        if (preset.trusted()) {
            result.put("trusted", true);
        }
        return result;
    }
}
