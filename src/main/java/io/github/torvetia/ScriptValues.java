/*
 * Enforces size limits on script key-value storage and computes the patch between two stored maps.
 * validate normalizes each entry in place through validateEntry while summing the UTF-8 bytes of
 * keys and values. difference then lists changed or added keys and marks removed ones with JSON
 * null.
 */
package io.github.torvetia;

import java.util.Iterator;

import org.json.JSONObject;
import org.json.JSONTokener;

/** GM storage quota and per-entry patch calculation. */
final class ScriptValues {
  static final int MAX_KEYS = 1024;
  static final int MAX_KEY_CHARS = 1024;
  static final int MAX_TOTAL_BYTES = 8 * 1024 * 1024;

  static JSONObject validate(JSONObject values) throws Exception {
    if (values.length() > MAX_KEYS)
      throw new IllegalArgumentException("脚本存储键数量超过 " + MAX_KEYS + " 上限");
    long bytes = 0;
    for (java.util.Iterator<String> iterator = values.keys(); iterator.hasNext(); ) {
      String key = iterator.next();
      String value = validateEntry(key, values.get(key));
      // The normalized string replaces the original in the same object, so callers get the
      // argument back modified.
      values.put(key, value);
      bytes += entryBytes(key, value);
      // Checked after each entry, so it fails as soon as the running total passes 8 MiB.
      if (bytes > MAX_TOTAL_BYTES)
        throw new IllegalArgumentException("脚本存储总大小超过 8 MiB 上限");
    }
    return values;
  }

  static int entryBytes(String key, String encodedValue) {
    return utf8Length(key) + utf8Length(encodedValue);
  }

  static int utf8Length(String value) {
    int bytes = 0;
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      // Counts UTF-8 bytes without encoding: a valid surrogate pair counts 4 and skips its low
      // half, a lone surrogate counts 3, so "aé" gives 1 + 2 = 3.
      if (character < 0x80) bytes++;
      else if (character < 0x800) bytes += 2;
      else if (Character.isHighSurrogate(character) && index + 1 < value.length()
          && Character.isLowSurrogate(value.charAt(index + 1))) {
        bytes += 4;
        index++;
      } else bytes += 3;
    }
    return bytes;
  }

  static String validateEntry(String key, Object raw) throws Exception {
    if (key == null || key.length() > MAX_KEY_CHARS)
      throw new IllegalArgumentException("脚本存储键名超过 " + MAX_KEY_CHARS + " 字符");
    if (!(raw instanceof String value))
      throw new IllegalArgumentException("无效的脚本存储值");
    // These three markers bypass JSON parsing and are stored as given.
    if ("nNaN".equals(value) || "nInfinity".equals(value) || "n-Infinity".equals(value))
      return value;
    JSONTokener tokener = new JSONTokener(value);
    Object parsed = tokener.nextValue();
    // The value must be exactly one JSON object with nothing after it, either empty or holding
    // only "value". It is then returned as re-serialized by JSONObject.
    if (!(parsed instanceof JSONObject object) || tokener.nextClean() != 0
        || object.length() > 1 || object.length() == 1 && !object.has("value"))
      throw new IllegalArgumentException("无效的脚本存储编码");
    return object.toString();
  }

  static JSONObject difference(JSONObject oldValues, JSONObject newValues) throws Exception {
    JSONObject patch = new JSONObject();
    for (java.util.Iterator<String> iterator = newValues.keys(); iterator.hasNext(); ) {
      String key = iterator.next();
      Object value = newValues.get(key);
      // opt returns null for a missing key, so added keys land in the patch; with no old map,
      // every key does.
      if (oldValues == null || !value.equals(oldValues.opt(key))) patch.put(key, value);
    }
    if (oldValues != null)
      for (java.util.Iterator<String> iterator = oldValues.keys(); iterator.hasNext(); ) {
        String key = iterator.next();
        if (!newValues.has(key)) patch.put(key, JSONObject.NULL);
      }
    return patch;
  }
}
