/*
 * Keeps each script's JSON values per scope object, stored as serialized text, and checks byte and
 * tab quotas before each write in save. Scopes are weak keys, so a scope's records go once the
 * scope is garbage collected. get creates an empty record through save when none exists, all
 * collects one script's values across tabs, and prune removes closed scopes and inactive scripts.
 * Sizes are counted as UTF-8 bytes of the JSON text.
 */
package io.github.torvetia;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Per-tab JSON state kept for each script, limited by size quotas.
 */
final class ScriptTabData {
    static final int MAX_VALUE_BYTES = 32 * 1024;
    private static final int MAX_SCRIPT_BYTES = 256 * 1024;
    private static final int MAX_TOTAL_BYTES = 4 * 1024 * 1024;
    private static final int MAX_SCRIPT_TABS = 128;

    private final Map<Object, Data> tabs = new WeakHashMap<>();

    JSONObject get(Object scope, String id, String scriptId) throws Exception {
        Data data = tabs.get(scope);
        if (data == null || !data.scripts.containsKey(scriptId)) {
            // A missing record is created by saving an empty object, so even a read counts toward
            // the quotas and can throw once they are full.
            save(scope, id, scriptId, new JSONObject());
            data = tabs.get(scope);
        }
        // The result is parsed fresh from the stored text, so edits to it change nothing until
        // save is called.
        return new JSONObject(data.scripts.get(scriptId));
    }

    void save(Object scope, String id, String scriptId, JSONObject values)
            throws Exception {
        if (scope == null) throw new IllegalArgumentException("标签页不可用");
        String text = values.toString();
        int valueBytes = text == null ? Integer.MAX_VALUE : bytes(text);
        if (valueBytes > MAX_VALUE_BYTES) {
            throw new IllegalArgumentException("标签页数据超过 32 KiB");
        }
        // Counts start with the new value as if already stored, so this tab is the first of
        // scriptTabs.
        int scriptBytes = valueBytes, scriptTabs = 1, totalBytes = valueBytes;
        for (Map.Entry<Object, Data> tab : tabs.entrySet()) {
            for (Map.Entry<String, String> stored : tab.getValue().scripts.entrySet()) {
                // The value being replaced is skipped so its old size isn't counted twice;
                // replacing a 10 KiB value with a 12 KiB one adds only 12 KiB.
                if (tab.getKey() == scope && stored.getKey().equals(scriptId)) continue;
                int bytes = bytes(stored.getValue());
                totalBytes += bytes;
                if (stored.getKey().equals(scriptId)) {
                    scriptBytes += bytes;
                    scriptTabs++;
                }
            }
        }
        if (scriptBytes > MAX_SCRIPT_BYTES || scriptTabs > MAX_SCRIPT_TABS
                || totalBytes > MAX_TOTAL_BYTES) {
            throw new IllegalArgumentException(
                    "标签页数据超过配额（每脚本 256 KiB / 128 页，总计 4 MiB）");
        }
        tabs.computeIfAbsent(scope, key -> new Data(id)).scripts.put(scriptId, text);
    }

    JSONObject all(String scriptId) throws Exception {
        JSONObject out = new JSONObject();
        for (Data tab : tabs.values()) {
            String text = tab.scripts.get(scriptId);
            // Tabs sharing the same id overwrite each other's entry in the result.
            if (text != null) out.put(tab.id, new JSONObject(text));
        }
        return out;
    }

    void prune(Predicate<Object> closedScope, Predicate<String> activeScript) {
        tabs.entrySet().removeIf(entry -> {
            if (closedScope.test(entry.getKey())) return true;
            // A surviving scope drops inactive scripts and is removed too if none are left.
            entry.getValue().scripts.keySet().removeIf(
                    id -> !activeScript.test(id));
            return entry.getValue().scripts.isEmpty();
        });
    }

    private static int bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    private static final class Data {
        final String id;
        final Map<String, String> scripts = new HashMap<>();

        Data(String id) {
            this.id = id;
        }
    }
}
