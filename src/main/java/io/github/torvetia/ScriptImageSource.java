/*
 * Normalizes image addresses: data URLs are kept when they carry a listed image type, and web
 * addresses are reduced to URLs without a fragment. read then fetches the bytes of either kind,
 * capped at MAX_BYTES.
 */
package io.github.torvetia;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ScriptImageSource {
    static final int MAX_BYTES = 256 * 1024;
    static final int MAX_ADDRESS = 350_000;
    private static final Set<String> TYPES = Set.of("image/png", "image/jpeg", "image/jpg",
            "image/gif", "image/webp", "image/bmp", "image/x-icon", "image/vnd.microsoft.icon");

    static String address(String value) {
        if (value == null || value.isEmpty() || value.length() > MAX_ADDRESS) return "";
        if (ScriptDataUrl.isData(value)) {
            int comma = value.indexOf(',');
            // The media type runs from index 5, just past "data:", to the comma, and only its part
            // before ';' counts, e.g. "data:image/PNG;base64,..." gives "image/png".
            if (comma < 5 || comma > 8192) return "";
            String type = value.substring(5, comma).split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            return TYPES.contains(type) ? value : "";
        }
        try {
            URI uri = UserScript.webUri(value);
            if (uri == null) return "";
            String absolute = uri.toASCIIString();
            int fragment = absolute.indexOf('#');
            return ScriptRemote.url(fragment < 0 ? absolute : absolute.substring(0, fragment));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static byte[] read(String value, ScriptNetwork.Cancellation cancellation) throws IOException {
        cancellation.check();
        String source = address(value);
        if (source.isEmpty()) throw new IOException("图片地址无效或不支持");
        if (ScriptDataUrl.isData(source)) {
            ScriptDataUrl data = ScriptDataUrl.decode(source, MAX_BYTES, cancellation);
            // The decoded mime type is checked against the same set again before the bytes are
            // returned.
            String type = data.mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!TYPES.contains(type)) throw new IOException("图片类型不支持");
            return data.bytes;
        }
        // Each redirect target must also normalize to a non-empty address, and any status other
        // than 200 fails.
        ScriptNetwork.Response response = ScriptNetwork.fetchPublic(source, "GET",
                Map.of("Accept", "image/*"), null, 12_000, redirect -> !address(redirect).isEmpty(), cancellation, MAX_BYTES);
        if (response.status != 200) throw new IOException("图片下载失败");
        return response.bytes;
    }
}
