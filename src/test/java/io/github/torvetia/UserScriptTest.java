/*
 * Checks that the Robolectric application is the app's own class, with the build's package name
 * and app name. It also checks that a parsed userscript header yields its name, document-start
 * timing, and the @match, @include and @exclude outcomes for sample URLs.
 */
package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserScriptTest {
    @Test
    public void manifestAndPackagedResourcesLoad() {
        // The cast fails unless the manifest's application class was the one loaded.
        HomeApplication app = (HomeApplication) RuntimeEnvironment.getApplication();
        assertEquals(BuildConfig.APPLICATION_ID, app.getPackageName());
        assertEquals("Torvetia", app.getString(R.string.app_name));
    }

    @Test
    public void headerIsParsedAndItsPatternsDecideWhereTheScriptRuns() {
        UserScript script = UserScript.parse("// ==UserScript==\n"
                + "// @name Example\n"
                + "// @match https://*.example.com/*\n"
                + "// @include /^https://docs\\.test/(a|b)/\n"
                + "// @exclude *://shop.example.com/*\n"
                + "// @run-at document-start\n"
                + "// ==/UserScript==\n"
                + "GM_log('hi');\n");

        assertEquals("Example", script.name);
        // @run-at document-start makes the script an early one.
        assertTrue(script.earlyRuntime());
        assertTrue(script.matches("https://www.example.com/page"));
        assertTrue(script.matches("https://docs.test/b/index.html"));
        // The include regex accepts /a/ or /b/ after docs.test, so /c/ fails.
        assertFalse(script.matches("https://docs.test/c/"));
        // The exclude rule overrides the *.example.com match.
        assertFalse(script.matches("https://shop.example.com/cart"));
        assertFalse(script.matches("https://example.org/"));
    }
}
