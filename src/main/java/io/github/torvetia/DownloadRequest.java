package io.github.torvetia;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules a download handed on from Chrome goes through: its address, file name and type. */
final class DownloadRequest {
    private static final int MAX_NAME = 200;
    private static final Pattern EXTENDED_NAME =
            Pattern.compile("(?i)(?:^|;)\\s*filename\\*\\s*=\\s*([^';]+)'[^']*'([^;]+)");
    private static final Pattern QUOTED_NAME = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*\"((?:\\\\.|[^\"])*)\"");
    private static final Pattern PLAIN_NAME = Pattern.compile("(?i)(?:^|;)\\s*filename\\s*=\\s*([^\";]+)");
    private static final Pattern PACKAGE = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    private static final Pattern EXTENSION = Pattern.compile(".+\\.[A-Za-z0-9]{1,10}");

    private DownloadRequest() {
    }

    /**
     * The address a GET download is fetched from: an http or https URL with a host and no
     * credentials, as given (encoding and query kept) without its fragment. Anything else, or any
     * other method, gives null.
     */
    static String address(String url, String method) {
        if (url == null || url.length() > 8192 || !"GET".equalsIgnoreCase(method)) return null;
        try {
            int fragment = url.indexOf('#');
            URI uri = new URI((fragment < 0 ? url : url.substring(0, fragment)).trim());
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
            if (uri.getHost() == null || uri.getRawUserInfo() != null) return null;
            return uri.toASCIIString();
        } catch (URISyntaxException invalid) {
            return null;
        }
    }

    /** An Android package name, or "" for anything that is not one. */
    static String packageName(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.length() <= 255 && PACKAGE.matcher(trimmed).matches() ? trimmed : "";
    }

    /**
     * The file name: from Content-Disposition (filename* first), else the last path segment of the
     * final URL, else of the requested one, else "download"; made safe for a file system. The
     * content type gives no name; the caller adds an extension from it when the name has none.
     */
    static String resolveFilename(String requestedUrl, String finalUrl, String contentDisposition,
                                  String contentType) {
        String name = dispositionName(contentDisposition);
        if (name.isEmpty()) name = lastSegment(finalUrl);
        if (name.isEmpty()) name = lastSegment(requestedUrl);
        return name.isEmpty() ? "download" : name;
    }

    static boolean hasExtension(String filename) {
        return filename != null && EXTENSION.matcher(filename).matches();
    }

    /** The bare type of a Content-Type header, lower case, or "". */
    static String normalizeMimeType(String contentType) {
        if (contentType == null) return "";
        int parameters = contentType.indexOf(';');
        return (parameters < 0 ? contentType : contentType.substring(0, parameters))
                .trim().toLowerCase(Locale.ROOT);
    }

    /** Appends the extension, shortening the name first so the result stays within the limit. */
    static String appendExtension(String filename, String extension) {
        int room = MAX_NAME - extension.length();
        return (filename.length() > room ? filename.substring(0, room) : filename) + extension;
    }

    private static String dispositionName(String header) {
        if (header == null) return "";
        Matcher extended = EXTENDED_NAME.matcher(header);
        if (extended.find()) {
            try {
                Charset charset = Charset.forName(extended.group(1).trim());
                String decoded = sanitize(URLDecoder.decode(
                        extended.group(2).trim().replace("+", "%2B"), charset));
                if (!decoded.isEmpty()) return decoded;
            } catch (IllegalArgumentException unsupported) {
                // An unknown charset or a broken escape falls back to the plain filename.
            }
        }
        Matcher quoted = QUOTED_NAME.matcher(header);
        if (quoted.find()) return sanitize(quoted.group(1).replaceAll("\\\\(.)", "$1"));
        Matcher plain = PLAIN_NAME.matcher(header);
        return plain.find() ? sanitize(plain.group(1).trim()) : "";
    }

    private static String lastSegment(String url) {
        if (url == null) return "";
        try {
            String path = new URI(url.trim()).getRawPath();
            if (path == null) return "";
            String segment = path.substring(path.lastIndexOf('/') + 1);
            return sanitize(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
        } catch (URISyntaxException | IllegalArgumentException invalid) {
            return "";
        }
    }

    /**
     * Keeps the part after any directory separator, drops control and reserved characters, trims
     * dots and spaces at either end and shortens a long name, keeping its extension.
     */
    private static String sanitize(String value) {
        String name = value.substring(Math.max(value.lastIndexOf('/'), value.lastIndexOf('\\')) + 1);
        name = name.replaceAll("[\\p{Cntrl}<>:\"|?*]", "").replaceAll("^[.\\s]+|[.\\s]+$", "");
        if (name.length() <= MAX_NAME) return name;
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 && name.length() - dot <= 11 ? name.substring(dot) : "";
        return appendExtension(name.substring(0, name.length() - extension.length()), extension);
    }
}
