/*
 * Builds the HTTP response that stands in for a blocked resource, from its MIME type and bytes. A
 * single byte range is honoured for GET, giving status 200, 206 or 416. The result carries a
 * Base64 body and an ordered, read-only header map, which AdBlockRequestAction copies into a
 * Fetch.fulfillRequest.
 */
package io.github.torvetia;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

final class AdBlockResourceResponse {
    /**
     * Matches one range only; a multi-range header like bytes=0-1,4-5 fails the match and gets the
     * whole body.
     */
    private static final Pattern RANGE =
            Pattern.compile("bytes=([0-9]*)-([0-9]*)", Pattern.CASE_INSENSITIVE);

    static Response create(
            String mime, byte[] source, String method, String origin,
            String range, String ifRange
    ) {
        var head = "HEAD".equalsIgnoreCase(method);
        var status = 200;
        var start = 0;
        var length = source.length;
        var matcher = RANGE.matcher(range.trim());
        // Ranges are ignored for HEAD, for non-GET methods, for any If-Range, for over-long
        // headers and for the empty form bytes=-.
        if (!head && "GET".equalsIgnoreCase(method) && ifRange.isEmpty()
                && range.length() <= 256 && matcher.matches()
                && (!matcher.group(1).isEmpty() || !matcher.group(2).isEmpty())) {
            // BigInteger keeps huge values like bytes=99999999999999999999- from overflowing
            // before they are compared with the size.
            var size = BigInteger.valueOf(source.length);
            var first = matcher.group(1).isEmpty() ? null : new BigInteger(matcher.group(1));
            var last = matcher.group(2).isEmpty() ? null : new BigInteger(matcher.group(2));
            if (first == null) {
                // Suffix range: the last N bytes.
                var suffix = last.min(size).intValue();
                // For size 10, bytes=-4 gives start 6 and length 4, while bytes=-0 gives length 0
                // and status 416.
                length = suffix;
                start = source.length - suffix;
                status = length == 0 ? 416 : 206;
            } else if (last != null && last.compareTo(first) < 0) {
                // An inverted range such as bytes=5-2 is ignored, and the whole body is sent.
                status = 200;
            } else if (first.compareTo(size) >= 0) {
                status = 416;
                length = 0;
            } else {
                var from = first.intValue();
                // The end is clamped: size 10 with bytes=2-100 yields bytes 2-9, length 8.
                var to = last == null
                        ? source.length - 1
                        : last.min(size.subtract(BigInteger.ONE)).intValue();
                start = from;
                length = to - from + 1;
                status = 206;
            }
        }
        var headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", mime);
        // Content-Length is the range length even for HEAD, where the body stays empty.
        headers.put("Content-Length", String.valueOf(length));
        headers.put("Accept-Ranges", "bytes");
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Cross-Origin-Resource-Policy", "cross-origin");
        if (status == 206) headers.put("Content-Range",
                "bytes " + start + "-" + (start + length - 1) + "/" + source.length);
        if (status == 416) headers.put("Content-Range", "bytes */" + source.length);
        // CORS headers are added only when an origin was passed; echoing it instead of * is what
        // lets credentials be allowed.
        if (!origin.isEmpty()) {
            headers.put("Access-Control-Allow-Origin", origin);
            headers.put("Access-Control-Allow-Credentials", "true");
            headers.put("Access-Control-Expose-Headers", "Content-Range, Accept-Ranges");
            headers.put("Vary", "Origin");
        }
        // The whole array is encoded without copying when the range covers all of it.
        var content = head || length == 0
                ? ""
                : Base64.getEncoder().encodeToString(start == 0 && length == source.length
                ? source
                : Arrays.copyOfRange(source, start, start + length));
        return new Response(status, content,
                Collections.unmodifiableMap(headers));
    }

    private AdBlockResourceResponse() {}

    record Response(int status, String body, Map<String, String> headers) {}
}
