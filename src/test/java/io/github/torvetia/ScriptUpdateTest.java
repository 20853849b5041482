package io.github.torvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Userscript update checks: a newer remote version is found and installed over the old one. */
@RunWith(RobolectricTestRunner.class)
public class ScriptUpdateTest {
    private static final String HEADER = "// ==UserScript==\n// @name Updater\n// @namespace test\n"
            + "// @updateURL https://scripts.example/updater.meta.js\n"
            + "// @downloadURL https://scripts.example/updater.user.js\n// @match https://example.com/*\n";

    private static void await(BooleanSupplier done) throws Exception {
        for (int step = 0; step < 200 && !done.getAsBoolean(); step++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewerVersionIsFoundAndInstalled() throws Exception {
        ScriptStore store = new ScriptStore(RuntimeEnvironment.getApplication());
        String id = store.save(null, HEADER + "// @version 1.0\n// ==/UserScript==\nold();\n", true);
        Map<String, String> remote = Map.of(
                "https://scripts.example/updater.meta.js", HEADER + "// @version 1.2\n// ==/UserScript==\n",
                "https://scripts.example/updater.user.js", HEADER + "// @version 1.2\n// ==/UserScript==\nnew();\n");
        ExecutorService network = Executors.newSingleThreadExecutor();
        Handler main = new Handler(Looper.getMainLooper());
        ScriptUpdateController updates = new ScriptUpdateController(store, new ScriptRemote(url -> {
            String text = remote.get(url);
            if (text == null) throw new IOException("404 " + url);
            return text;
        }), network, new ModuleLog(), main::post, () -> { });
        updates.checkUpdates();
        await(() -> !updates.isChecking());
        assertEquals(1, updates.availableCount());

        updates.installAllUpdates();
        await(() -> !updates.isBusy());
        assertEquals("1.2", store.find(id).script.version);
        assertEquals(0, updates.availableCount());
        assertFalse(store.find(id).script.source.contains("old();"));
        network.shutdownNow();
    }
}
