package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.chromium.chrome.browser.tab.TabImpl;
import org.chromium.content_public.browser.LoadUrlParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * A launch from an external link holds the new tab's first load while document-start scripts
 * prepare, as the module started by the framework sets it up, then loads the link.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupNavigationTest {
    @Test
    public void theFirstLoadOfAnExternalLaunchIsHeldThenMade() throws Throwable {
        ModuleStart.Started started = ModuleStart.launch();
        ScriptStore store = (ScriptStore) started.field("store");
        store.save(null, "// ==UserScript==\n// @name Early\n// @match https://example.com/*\n"
                + "// @run-at document-start\n// ==/UserScript==\n", true);
        String link = "https://example.com/article";
        Activity launched = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        started.framework().invoke(Instrumentation.class.getMethod("callActivityOnCreate", Activity.class, Bundle.class),
                new Instrumentation(), launched, null);
        // Chrome's tab classes come from its split; ChromeProbe installs the load hook with them.
        StartupScriptNavigation navigation = (StartupScriptNavigation) started.field("startupNavigation");
        navigation.install(StartupNavigationTest.class.getClassLoader());

        TabImpl tab = new TabImpl(new ChromeStandIn.Contents(), 4);
        started.framework().invoke(TabImpl.class.getMethod("a", LoadUrlParams.class), tab, new LoadUrlParams(link, 0));
        assertEquals(List.of("javascript:void(0)"), tab.loads);
        // The hold gives the scripts 1.8 s; with nothing prepared here, the link then loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("javascript:void(0)", link), tab.loads);
        assertEquals(false, navigation.pending());
        ((ScriptEngine) started.field("userscripts")).close();
    }
}
