/*
 * Decides whether a URL is a user-script install link and whether a navigation event qualifies for
 * one.
 */
package io.github.torvetia;

import java.net.URI;
import java.util.Locale;

final class ScriptInstallLink {
    static String address(String url) {
        try {
            if (url == null || url.length() > 4096) return null;
            int fragment = url.indexOf('#');
            String candidate = ScriptRemote.url(fragment < 0 ? url : url.substring(0, fragment));
            String path = URI.create(candidate).getPath();
            // The path is matched case-insensitively after the fragment is cut, e.g.
            // "/a/Foo.USER.JS#x" passes and the normalized address is returned without "#x".
            return path != null && path.toLowerCase(Locale.ROOT).endsWith(".user.js") ? candidate : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Only the low byte of action is compared with 7 and 8; the 0x01000000 bit is tested on its
     * own, and subframes qualify without a redirect.
     */
    static boolean navigation(boolean userRequested, boolean rendererInitiated, boolean mainFrame,
            boolean redirect, boolean download, boolean fromTab, int action) {
        int type = action & 0xff;
        return userRequested && !rendererInitiated && !download && !fromTab
                && (!mainFrame || redirect) && type != 7 && type != 8
                && (action & 0x01000000) == 0;
    }
}
