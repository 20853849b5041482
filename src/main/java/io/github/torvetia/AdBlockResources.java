/*
 * Loads the bundled table of redirect resources once and serves entries by name. ensureLoaded
 * parses and checks every entry before publishing an unmodifiable map. get triggers loading on
 * first use and returns null for an unknown name, which AdBlockRequestAction treats as not
 * applicable. Both methods lock the class, so concurrent first calls load only once.
 */
package io.github.torvetia;

import android.util.Base64;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdBlockResources {
    /**
     * Null until a load succeeds; since it is assigned only at the end, a failed load leaves it
     * null and the next call retries.
     */
    private static Map<String, Resource> resources;

    private AdBlockResources() {}

    static synchronized void ensureLoaded() throws Exception {
        if (resources != null) return;
        var root = new JSONObject(AdBlockEngine.resource("redirect-resources.json"));
        // The version, the entry count and name uniqueness are checked; any failure throws, and
        // nothing is published.
        if (root.getInt("version") != 1) {
            throw new IllegalArgumentException("重定向资源版本异常");
        }
        var values = root.getJSONArray("resources");
        if (values.length() > 64) {
            throw new IllegalArgumentException("重定向资源数量异常");
        }
        var parsed = new HashMap<String, Resource>();
        for (var i = 0; i < values.length(); i++) {
            var resource = new Resource(values.getJSONObject(i));
            if (parsed.put(resource.name, resource) != null) {
                throw new IllegalArgumentException("重定向资源名称重复");
            }
        }
        resources = Collections.unmodifiableMap(parsed);
    }

    static synchronized Resource get(String name) throws Exception {
        ensureLoaded();
        return resources.get(name);
    }

    static final class Resource {
        final String name;
        final String mime;
        final String body;
        final int bytes;
        final byte[] content;
        final Set<String> types;

        Resource(JSONObject value) throws Exception {
            name = value.getString("name");
            mime = value.getString("mime");
            body = value.getString("body");
            bytes = value.getInt("bytes");
            // The 87,384-character cap is the Base64 length of the 65,536-byte maximum: 4 ×
            // ceil(65536 / 3) = 87,384.
            if (!name.matches("[a-zA-Z0-9._-]+")
                    || bytes < 0 || bytes > 65536 || body.length() > 87_384
                    || !Set.of(
                            "text/javascript", "text/css", "application/json", "text/plain",
                            "image/gif", "image/png", "text/html", "text/xml",
                            "audio/mp3", "video/mp4"
                    ).contains(mime)) {
                throw new IllegalArgumentException("重定向资源格式异常");
            }
            // DEFAULT decoding tolerates line breaks and whitespace, so the re-encoding comparison
            // below is what enforces the exact form.
            var decoded = Base64.decode(body, Base64.DEFAULT);
            // Body must be canonical unwrapped Base64 of exactly the declared size.
            if (decoded.length != bytes
                    || !Base64.encodeToString(decoded, Base64.NO_WRAP).equals(body)) {
                throw new IllegalArgumentException("重定向资源内容异常");
            }
            content = decoded;
            var parsedTypes = new HashSet<String>();
            var array = value.getJSONArray("types");
            for (var i = 0; i < array.length(); i++) parsedTypes.add(array.getString(i));
            // Types must be a non-empty subset of this list; font and other are absent, so
            // requests of those types never receive a substitute.
            if (parsedTypes.isEmpty() || !Set.of(
                    "script", "stylesheet", "image", "xmlhttprequest", "sub_frame", "media"
            ).containsAll(parsedTypes)) {
                throw new IllegalArgumentException("重定向资源类型异常");
            }
            types = Collections.unmodifiableSet(parsedTypes);
        }
    }
}
