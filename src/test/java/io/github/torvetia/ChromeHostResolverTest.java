package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.chromium.content.browser.framehost.RenderFrameHostImpl;
import org.chromium.url.GURL;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableField;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChromeHostResolverTest {
    private static final String GURL_TYPE = "Lorg/chromium/url/GURL;";
    private static final String FRAME = "Lorg/chromium/content/browser/framehost/RenderFrameHostImpl;";
    private static final String PREFS = "Lorg/chromium/components/prefs/PrefService;";
    private static final int PUBLIC = AccessFlags.PUBLIC.getValue();

    @Test
    public void membersResolveFromChromesDexAndASecondStartReadsTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dex = new File(app.getCacheDir(), "chrome.dex");
        DexFileFactory.writeDexFile(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(), List.of(
                type(GURL_TYPE, List.of(field(GURL_TYPE, "a", "Ljava/lang/String;"), field(GURL_TYPE, "b", "Z")),
                        List.of()),
                type(FRAME, List.of(), List.of(method(FRAME, "c", GURL_TYPE))),
                // Found in the dex, but the class Chrome loads has no such method.
                type(PREFS, List.of(), List.of(method(PREFS, "g", "Ljava/lang/String;", "Ljava/lang/String;"))))));
        app.getApplicationInfo().sourceDir = dex.getPath();
        app.getApplicationInfo().splitSourceDirs = null;

        prepare(app);
        assertResolved();
        try {
            ChromeHostResolver.require("pref_service_get_string");
            fail("a member missing from Chrome's classes must not resolve");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("pref_service_get_string"));
        }
        assertFalse(ChromeHostResolver.has("activity_tab"));

        // The APK is gone, so only the cache written by the first start can answer.
        Files.write(dex.toPath(), new byte[] {1, 2, 3});
        prepare(app);
        assertResolved();
    }

    private void assertResolved() {
        GURL url = new GURL("https://example.test/");
        assertEquals("https://example.test/", ChromeHostResolver.get("url_spec", url));
        assertEquals(true, ChromeHostResolver.get("url_valid", url));
        assertEquals(url, ChromeHostResolver.call("frame_url", new RenderFrameHostImpl(url)));
        assertFalse(ChromeHostResolver.has("pref_service_get_string"));
    }

    private void prepare(Application app) throws InterruptedException {
        boolean[] ready = {false};
        ChromeHostResolver.prepare(app, getClass().getClassLoader(), () -> ready[0] = true);
        assertTrue(ChromeHostResolver.preparing());
        for (int attempt = 0; attempt < 600 && !ready[0]; attempt++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ready[0]);
        assertTrue(ChromeHostResolver.ready());
        assertFalse(ChromeHostResolver.preparing());
    }

    private static ImmutableClassDef type(String name, List<ImmutableField> fields, List<ImmutableMethod> methods) {
        return new ImmutableClassDef(name, PUBLIC, "Ljava/lang/Object;", null, null, null, fields, methods);
    }

    private static ImmutableField field(String owner, String name, String type) {
        return new ImmutableField(owner, name, type, 0, null, null, null);
    }

    private static ImmutableMethod method(String owner, String name, String result, String... parameters) {
        List<ImmutableMethodParameter> list = new java.util.ArrayList<>();
        for (String parameter : parameters) list.add(new ImmutableMethodParameter(parameter, null, null));
        return new ImmutableMethod(owner, name, list, result, PUBLIC | AccessFlags.ABSTRACT.getValue(), null, null, null);
    }
}
